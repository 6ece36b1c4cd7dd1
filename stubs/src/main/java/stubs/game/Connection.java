package stubs.game;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Part of the game stand-in: one TCP connection between a client and the server, carrying frames
 * of a kind, an id and bytes. A client sends JOIN with its name; the server sends PLAYERS, the
 * list of who is on; either side sends PAYLOAD, a custom payload's id and the bytes of its codec.
 */
public class Connection implements Closeable {
    public static final int JOIN = 0, PLAYERS = 1, PAYLOAD = 2;

    public record Frame(int kind, String id, byte[] data) {}

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /**
     * The offline-mode UUID of a player name.
     */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends a frame; on a connection that has closed, nothing is sent, as in the game.
     */
    public synchronized void send(int kind, String id, byte[] data) {
        try {
            out.writeByte(kind);
            out.writeUTF(id);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException ignored) {
        }
    }

    public void sendPayload(String id, byte[] data) {
        send(PAYLOAD, id, data);
    }

    public Frame read() throws IOException {
        int kind = in.readByte();
        String id = in.readUTF();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new Frame(kind, id, data);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
