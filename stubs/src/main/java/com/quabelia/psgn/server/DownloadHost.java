/*
 * Stand-in for the game network's download host: not the maker's server. It serves one folder over
 * HTTP at PSGNConst.PSGN_DL_HOST on this machine; Jetty's ResourceHandler does the serving, Range
 * requests included. Start: DownloadHost <folder>.
 */
package com.quabelia.psgn.server;

import com.quabelia.psgn.PSGNConst;

import java.net.URI;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;

public class DownloadHost {

    public static Server start(String folder) throws Exception {
        Server server = new Server(URI.create(PSGNConst.PSGN_DL_HOST).getPort());
        ResourceHandler files = new ResourceHandler();
        files.setBaseResourceAsString(folder);
        server.setHandler(files);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args[0]).join();
    }
}
