/*
 * Publishes the port from args[0] and the token from args[1], prints the rendezvous path, then
 * prints read's result before and after withdraw.
 */
package de.dn.synapse.protocol;

/** Publishes the port and token given as arguments, reads them back, then withdraws them. */
public final class PublishExample {

    public static void main(String[] args) throws Exception {
        OsHome.publish(new OsHome.Endpoint(Integer.parseInt(args[0]), args[1]));
        System.out.println(OsHome.rendezvousFile());
        System.out.println(OsHome.read());
        OsHome.withdraw();
        System.out.println(OsHome.read());
    }
}
