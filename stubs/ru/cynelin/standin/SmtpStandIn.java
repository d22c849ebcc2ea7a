/*
 * Acts as an SMTP server that takes mail without any authentication and keeps it in memory; unlike
 * a real mail server it delivers nothing to the recipients.
 */
package ru.cynelin.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the shop's mail server (SMTP) on 127.0.0.1 (config/viki_server.properties:
 * mailHost=127.0.0.1, mailPort=PORT). Takes every message (HELO/EHLO, MAIL, RCPT, DATA, QUIT, no login)
 * and keeps its recipients and raw text for {@link #getMessages}; nothing is sent on.
 */
public class SmtpStandIn implements AutoCloseable {

    /** one received message: its recipients and its text as sent (headers and body) */
    public static class Mail {
        public final List<String> recipients = new CopyOnWriteArrayList<>();
        public final StringBuilder data = new StringBuilder();
    }

    private final ServerSocket server;
    private final List<Mail> messages = new CopyOnWriteArrayList<>();

    public SmtpStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::accept, "smtp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public List<Mail> getMessages() {
        return messages;
    }

    private void accept() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                talk(socket);
            } catch (IOException e) {
                // closed, or the client went away: wait for the next one
            }
        }
    }

    private void talk(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = socket.getOutputStream();
        reply(out, "220 127.0.0.1 SMTP stand-in");
        Mail mail = new Mail();
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.toUpperCase();
            if (command.startsWith("EHLO") || command.startsWith("HELO")) {
                reply(out, "250 127.0.0.1");
            } else if (command.startsWith("MAIL FROM")) {
                mail = new Mail();
                reply(out, "250 OK");
            } else if (command.startsWith("RCPT TO")) {
                mail.recipients.add(line.replaceAll("(?i)^RCPT TO:\\s*<?([^>]*)>?.*$", "$1"));
                reply(out, "250 OK");
            } else if (command.startsWith("DATA")) {
                reply(out, "354 End data with <CR><LF>.<CR><LF>");
                while ((line = in.readLine()) != null && !line.equals(".")) {
                    mail.data.append(line.startsWith("..") ? line.substring(1) : line).append('\n');
                }
                messages.add(mail);
                reply(out, "250 OK queued");
            } else if (command.startsWith("QUIT")) {
                reply(out, "221 Bye");
                return;
            } else {
                // Any other command, including an unknown one, gets 250 OK here, whereas SMTP
                // answers a command it does not recognise with a 500-series error.
                reply(out, "250 OK");
            }
        }
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
