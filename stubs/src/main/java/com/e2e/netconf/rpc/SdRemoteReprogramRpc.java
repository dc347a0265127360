// Stand-in for the NETCONF client library: the SD remote-reprogram RPC (firmware file and file server),
// written as the <sd-remote-reprogram> body of an <rpc>.
package com.e2e.netconf.rpc;

public class SdRemoteReprogramRpc {
    private String filename;
    private String fileServer;

    public void setFilename(String filename) { this.filename = filename; }
    public void setFileServer(String fileServer) { this.fileServer = fileServer; }

    /** The RPC body, values XML-escaped. */
    public String toXml() {
        return "<sd-remote-reprogram><filename>" + escape(filename) + "</filename><file-server>"
                + escape(fileServer) + "</file-server></sd-remote-reprogram>";
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
