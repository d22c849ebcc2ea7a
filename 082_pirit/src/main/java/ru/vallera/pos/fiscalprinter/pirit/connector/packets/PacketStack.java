/*
 * Keeps the packets sent to the device and the responses read from it in two deques, each appended
 * at the tail. Responses are taken back newest first through pollRead and peekRead. notInSent
 * looks a response up among the sent packets with Packet.equals. Every addition logs both deques
 * at debug level.
 */
package ru.vallera.pos.fiscalprinter.pirit.connector.packets;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketStack {
    private static final Logger log = LoggerFactory.getLogger(PacketStack.class);
    private final Deque<Packet> sentPacketsStack = new ArrayDeque<>();
    private final Deque<ReadPacket> readPacketsStack = new ArrayDeque<>();

    public void addSent(SentPacket packet) {
        sentPacketsStack.add(packet);
        printCurrentStack();
    }

    private void printCurrentStack() {
        printCurrentStack(sentPacketsStack, "Sent packets");
        printCurrentStack(readPacketsStack, "Read packets");
    }

    public void addRead(ReadPacket packet) {
        readPacketsStack.add(packet);
        printCurrentStack();
    }

    public ReadPacket pollRead() {
        // Removes and returns the newest response, or null when none is stored.
        return readPacketsStack.pollLast();
    }

    public void clear() {
        sentPacketsStack.clear();
        readPacketsStack.clear();
    }

    /**
     * Проверяет, что такого пакета нет среди отправленных
     */
    public boolean notInSent(ReadPacket response) {
        return !sentPacketsStack.contains(response);
    }

    public ReadPacket peekRead() {
        // Unlike pollRead, this leaves the packet in place, and getLast throws
        // NoSuchElementException when no response is stored.
        return readPacketsStack.getLast();
    }

    private void printCurrentStack(Deque<? extends Packet> stack, String stackName) {
        // Logs a deque only when it holds at least two packets and debug logging is on.
        if (stack.size() > 1 && log.isDebugEnabled()) {
            log.debug("Current {} stack: \n\n{}\n", stackName, stack.stream().map(Packet::toString).collect(Collectors.joining("\n")));
        }
    }

    public boolean isEmpty() {
        return readPacketsStack.isEmpty() && sentPacketsStack.isEmpty();
    }
}
