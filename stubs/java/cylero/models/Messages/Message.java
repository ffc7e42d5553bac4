/*
 * Stand-in for the host program's API (not the real host), written for this repository so that
 * the plug-in builds and runs: the base of every message the host carries, sent as a Java
 * serialization stream. It holds no fields.
 */
package cylero.models.Messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Message implements Serializable {

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        }
        return bytes.toByteArray();
    }
}
