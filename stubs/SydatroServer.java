/*
 * STAND-IN for the Sydatro server, which can't be had here: a small working replacement for
 * running and testing the client library on this machine. It is not the real server.
 *
 * It answers the command channel's commands (one frame in, one frame out, then close), keeps
 * the set of subscribed subjects, and publishes each line "SUBJECT,data" of its standard input
 * to its P2P clients when SUBJECT is subscribed, in format 0 or format 1. A line
 * "role Primary" or "role Secondary" changes the role it answers with.
 *
 * Run: java stubs/SydatroServer.java HOST COMMAND_PORT P2P_PORT [Primary|Secondary] [0|1]
 */
package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SydatroServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java stubs/SydatroServer.java HOST COMMAND_PORT P2P_PORT [Primary|Secondary] [0|1]");
            System.exit(2);
        }
        SydatroServer server = new SydatroServer(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                args.length > 3 ? args[3] : "Primary", args.length > 4 ? Integer.parseInt(args[4]) : 0);
        System.out.println("SydatroServer (stand-in): commands on " + args[0] + ":" + server.getCommandPort()
                + ", publisher on " + args[0] + ":" + server.m_p2pSocket.getLocalPort()
                + "; type SUBJECT,data to publish");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            server.input(line);
        }
        server.close();
    }

    /**
     * Listens on host: commands on commandPort, P2P clients on p2pPort (0 picks a free port).
     */
    public SydatroServer(String host, int commandPort, int p2pPort, String role, int format) throws IOException {
        m_host = host;
        m_role = role;
        m_format = format;
        InetAddress addr = InetAddress.getByName(host);
        m_commandSocket = new ServerSocket(commandPort, 50, addr);
        m_p2pSocket = new ServerSocket(p2pPort, 50, addr);
        startThread("SydatroServer-commands", this::serveCommands);
        startThread("SydatroServer-p2p", this::acceptClients);
    }

    public int getCommandPort() {
        return m_commandSocket.getLocalPort();
    }

    /** The subscribed subjects, upper case. */
    public synchronized Set<String> subjects() {
        return new TreeSet<String>(m_subjects);
    }

    /** The P2P clients that have sent their ID. */
    public int clientCount() {
        synchronized (m_clients) {
            return m_clients.size();
        }
    }

    /**
     * One line of input: "role Primary", "role Secondary", or "SUBJECT,data" to publish.
     */
    public synchronized void input(String line) {
        if (line.startsWith("role ")) {
            String role = line.substring(5).trim();
            if (role.equals("Primary") || role.equals("Secondary")) {
                m_role = role;
                System.out.println("role: " + m_role);
            } else {
                System.out.println("unknown role: " + role + " (Primary or Secondary)");
            }
            return;
        }
        int comma = line.indexOf(',');
        if (comma < 1) {
            System.out.println("not published, expected SUBJECT,data: " + line);
            return;
        }
        String subject = line.substring(0, comma);
        if (!m_subjects.contains(subject.toUpperCase())) {
            System.out.println("not published, nobody subscribed " + subject);
            return;
        }
        String message = line;
        if (m_format == 1) {
            String data = line.substring(comma + 1);
            Long subjectSeq = m_subjectSeq.get(subject.toUpperCase());
            subjectSeq = (subjectSeq == null) ? 1 : subjectSeq + 1;
            m_subjectSeq.put(subject.toUpperCase(), subjectSeq);
            m_publishSeq++;
            String header = subject + "," + subjectSeq + "," + m_publishSeq + ",0,"
                    + (System.currentTimeMillis() / 1000) + ",0,0";
            message = String.format("%04d,%s,%08d,%s", header.length(), header, data.length(), data);
        }
        int sent = 0;
        synchronized (m_clients) {
            for (Iterator<Socket> it = m_clients.iterator(); it.hasNext();) {
                Socket client = it.next();
                try {
                    writeFrame(client, message);
                    sent++;
                } catch (IOException e) {
                    closeQuietly(client);
                    it.remove();
                }
            }
        }
        System.out.println("published to " + sent + " client(s): " + message);
    }

    public void close() {
        closeQuietly(m_commandSocket);
        closeQuietly(m_p2pSocket);
        synchronized (m_clients) {
            for (Socket client : m_clients) {
                closeQuietly(client);
            }
            m_clients.clear();
        }
    }

    /** The reply to one command of the command channel. */
    synchronized String answer(String command) {
        String[] t = words(command);
        String name = (t.length > 1 && t[0].equals("return")) ? t[1] : "";
        String subject = (t.length > 2) ? t[2].toUpperCase() : "";
        if (name.equals("tb_noop")) {
            return "OK";
        } else if (name.equals("tb_pubsubrole")) {
            return m_role;
        } else if (name.equals("tb_subscribe") && t.length > 2) {
            m_subjects.add(subject);
            return "{" + subject + " " + m_host + " " + m_p2pSocket.getLocalPort() + " 900}";
        } else if (name.equals("tb_refresh") && t.length > 2) {
            return m_subjects.contains(subject) ? "OK" : "TBError: " + subject + " is not subscribed";
        } else if (name.equals("tb_unsubscribe") && t.length > 2) {
            return m_subjects.remove(subject) ? "OK" : "TBError: " + subject + " is not subscribed";
        } else if (name.equals("tb_refreshall") || name.equals("tb_unsubscribeall")) {
            // return [tb_unsubscribeall T [list A B ]]
            for (int i = 4; name.equals("tb_unsubscribeall") && i < t.length; i++) {
                m_subjects.remove(t[i].toUpperCase());
            }
            return "OK";
        }
        return "invalid command: " + command;
    }

    /** The command's words: brackets, semicolons and white space end a word; a backslash takes the next character as it is. */
    private static String[] words(String command) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = new StringBuilder();
        for (int i = 0; i <= command.length(); i++) {
            char c = (i < command.length()) ? command.charAt(i) : ' ';
            if (c == '\\' && i + 1 < command.length()) {
                word.append(command.charAt(++i));
            } else if (c != '[' && c != ']' && c != ';' && !Character.isWhitespace(c)) {
                word.append(c);
            } else if (word.length() > 0) {
                words.add(word.toString());
                word.setLength(0);
            }
        }
        return words.toArray(new String[0]);
    }

    private void serveCommands() {
        while (!m_commandSocket.isClosed()) {
            try (Socket conn = m_commandSocket.accept()) {
                conn.setSoTimeout(10000);
                String command = readFrame(conn);
                String reply = answer(command);
                System.out.println("command: " + command + " -> " + reply);
                writeFrame(conn, reply);
            } catch (IOException e) {
                // the connection failed or the server is closed
            }
        }
    }

    private void acceptClients() {
        while (!m_p2pSocket.isClosed()) {
            try {
                Socket client = m_p2pSocket.accept();
                System.out.println("p2p client: " + readFrame(client));
                synchronized (m_clients) {
                    m_clients.add(client);
                }
            } catch (IOException e) {
                // the client failed or the server is closed
            }
        }
    }

    // A frame is a 4-byte big-endian count of the encoded bytes, then the bytes.
    private static String readFrame(Socket conn) throws IOException {
        DataInputStream in = new DataInputStream(conn.getInputStream());
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes);
    }

    private static void writeFrame(Socket conn, String text) throws IOException {
        byte[] bytes = text.getBytes();
        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    private static void startThread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private final String m_host;
    private final int m_format;
    private final ServerSocket m_commandSocket;
    private final ServerSocket m_p2pSocket;
    private final Set<String> m_subjects = new TreeSet<String>();
    private final Map<String, Long> m_subjectSeq = new HashMap<String, Long>();
    private final List<Socket> m_clients = new ArrayList<Socket>();
    private volatile String m_role;
    private long m_publishSeq;
}
