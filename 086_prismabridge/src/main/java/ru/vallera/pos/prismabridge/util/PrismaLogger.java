/*
 * A TCP server that takes its port as its only argument and hands each accepted socket to a pool
 * task. The task reads text lines and logs each one, prefixed with the client's address, to
 * standard output and to socket.log.
 */
package ru.vallera.pos.prismabridge.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PrismaLogger {
  /**
   * Only one core thread exists, so extra threads start only once the 20-slot queue is full.
   * Beyond 20 threads plus 20 queued tasks, execute throws under the default rejection policy.
   */
  private static ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 20, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(20));
  private static final String LOG_FILE = "socket.log";

  public static void main(String... args) throws Exception {
    if(args.length != 1) throw new Exception("Port not set");
    int port = Integer.parseInt(args[0]);

    ServerSocket serverSocket = new ServerSocket(port);
    log("Prisma logger started on port " + port, LOG_FILE);

    while (true) {
      Socket s = serverSocket.accept();
      log("New connection from " + s.getInetAddress().getHostAddress() + ":" + s.getPort(), LOG_FILE);
      pool.execute(new ResponseThread(s));
    }
  }

  static class ResponseThread implements Runnable {
    private Socket socket;
    private String address = "---";

    public ResponseThread(Socket socket) {
      this.socket = socket;
    }

    public void run() {
      try {
        // Until this assignment succeeds, error messages are prefixed with "---".
        address = socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + " => ";

        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        String s;

        // log lines until an empty line or end of stream
        do {
          // At end of stream readLine returns null, which is logged as "null" before the loop
          // stops.
          s = reader.readLine();
          log(address + s, LOG_FILE);
        } while(s != null && !s.isEmpty());
      } catch (Exception e) {
        try {
          log(address + e.getLocalizedMessage(), LOG_FILE);
          socket.close();
        } catch (Exception ee) {}
      }
    }
  }

  public static void log(String text, String file) throws IOException {
    System.out.println(text);
    // The file is reopened in append mode on every call, relative to the working directory.
    try(BufferedWriter bw = new BufferedWriter(new FileWriter(file, true))) {
      bw.write(text + "\n");
      bw.flush();
    }
  }
}
