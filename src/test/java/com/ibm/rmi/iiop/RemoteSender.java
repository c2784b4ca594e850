package com.ibm.rmi.iiop;

import java.io.Serializable;
import java.util.Properties;

/**
 * The main of the remote sender, run by RemoteSenderTest in a separate JVM with another ORB: prints
 * its CodeBase IOR, its name service IOR and the hex of the value of class args[0] it writes, then
 * ends when its input closes. Only the OMG API and reflection, so that our ORB needn't be present.
 */
public class RemoteSender {
    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl");
        props.put("org.omg.CORBA.ORBSingletonClass", "com.sun.corba.se.impl.orb.ORBSingleton");
        props.put("com.sun.CORBA.ORBServerHost", "127.0.0.1");
        org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(new String[0], props);
        Object codeBase = orb.getClass().getMethod("getFVDCodeBaseIOR").invoke(orb);
        System.out.println(codeBase.getClass().getMethod("stringify").invoke(codeBase));
        Class.forName("com.sun.corba.se.impl.naming.cosnaming.TransientNameService").getConstructors()[0].newInstance(orb);
        System.out.println(orb.object_to_string(orb.resolve_initial_references("NameService")));
        org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) orb.create_output_stream();
        out.write_value((Serializable) Class.forName(args[0]).getConstructor().newInstance());
        StringBuffer hex = new StringBuffer();
        for (byte b : (byte[]) out.getClass().getMethod("toByteArray").invoke(out))
            hex.append(String.format("%02x", b & 0xff));
        System.out.println(hex);
        System.out.flush();
        Thread stdin = new Thread() {
            public void run() {
                try {
                    while (System.in.read() != -1)
                        ;
                } catch (Exception e) {
                }
                System.exit(0);
            }
        };
        stdin.setDaemon(true);
        stdin.start();
        Thread.sleep(300000);
        System.exit(0);
    }
}
