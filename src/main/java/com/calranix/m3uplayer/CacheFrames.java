/*
 * Wraps a stream in chunked AES-GCM encryption and reads it back. The writer draws a fresh 32-byte
 * data key, encrypts it under the caller's key, writes a header (marker, nonce length, nonce,
 * wrapped-key length, wrapped key, 8-byte random prefix), then seals each 128 KiB of plaintext as
 * its own frame. Each frame's nonce and authenticated data depend on its index, and the final
 * frame is flagged, so the reader must decrypt frames in order and insists on an empty closing
 * frame. The reader also accepts an older layout with no marker, decrypted as one GCM stream under
 * the caller's key.
 */
package com.calranix.m3uplayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CacheFrames {
    static final int MAGIC = 0x4D534332;
    /**
     * Plaintext bytes per frame; a full frame's ciphertext is this plus the 16-byte GCM tag.
     */
    static final int CHUNK = 128 * 1024;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Writes the header at once and returns a buffering stream; nothing more reaches raw until a
     * chunk fills or the stream is closed, because its flush is the OutputStream default and does
     * no work.
     */
    static OutputStream write(OutputStream raw, SecretKey wrap) throws Exception {
        DataOutputStream out = new DataOutputStream(raw);
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        SecretKey key = new SecretKeySpec(secret, "AES");
        // A null nonce lets the provider choose the wrapping IV, which getIV reads back so it can
        // be stored in the header.
        Cipher wrapper = cipher(Cipher.ENCRYPT_MODE, wrap, null);
        byte[] wrapNonce = wrapper.getIV();
        byte[] wrapped = wrapper.doFinal(secret);
        Arrays.fill(secret, (byte) 0);
        out.writeInt(MAGIC);
        out.writeByte(wrapNonce.length);
        out.write(wrapNonce);
        out.writeShort(wrapped.length);
        out.write(wrapped);
        // The 8 random prefix bytes plus a 4-byte frame index form each 12-byte frame nonce, so
        // every frame in one stream gets a distinct nonce under its own data key.
        byte[] prefix = new byte[8];
        RANDOM.nextBytes(prefix);
        out.write(prefix);
        return new OutputStream() {
            private byte[] chunk = new byte[CHUNK];
            private int fill;
            private int index;
            private boolean done;

            // Seals the first fill bytes of chunk as frame index, then advances the index and
            // empties the buffer; any cipher error surfaces as an IOException.
            private void flush(boolean last) throws IOException {
                try {
                    Cipher encryptor = cipher(Cipher.ENCRYPT_MODE, key,
                            nonce(prefix, index));
                    encryptor.updateAAD(aad(index, last));
                    byte[] output = encryptor.doFinal(chunk, 0, fill);
                    // A negative length marks the closing frame.
                    out.writeInt(last ? -output.length : output.length);
                    out.write(output);
                    ++index;
                    fill = 0;
                } catch (Exception e) {
                    throw new IOException("Cannot encrypt snapshot", e);
                }
            }

            @Override
            public void write(int b) throws IOException {
                chunk[fill++] = (byte) b;
                if (fill == chunk.length) {
                    flush(false);
                }
            }

            @Override
            public void write(byte[] input, int offset, int length)
                    throws IOException {
                // Copies across chunk boundaries; e.g. 300 KiB written at once into an empty
                // buffer seals two full 128 KiB frames and leaves 44 KiB buffered.
                while (length > 0) {
                    int part = Math.min(length, chunk.length - fill);
                    System.arraycopy(input, offset, chunk, fill, part);
                    fill += part;
                    offset += part;
                    length -= part;
                    if (fill == chunk.length) {
                        flush(false);
                    }
                }
            }

            @Override
            public void close() throws IOException {
                // Close runs once, so a second close from a wrapping stream does nothing.
                if (done) {
                    return;
                }
                done = true;
                try {
                    // Pending bytes go out as an ordinary frame, then an empty final frame
                    // follows, so the closing frame is always 16 bytes of tag only, as read
                    // requires.
                    if (fill > 0) {
                        flush(false);
                    }
                    flush(true);
                    out.flush();
                } finally {
                    out.close();
                }
            }
        };
    }

    static InputStream read(InputStream raw, SecretKey wrap) throws Exception {
        // Pushback room of 4 lets the marker bytes be returned when they belong to the older
        // layout.
        PushbackInputStream in = new PushbackInputStream(raw, 4);
        byte[] marker = new byte[4];
        new DataInputStream(in).readFully(marker);
        if (ByteBuffer.wrap(marker).getInt() != MAGIC) {
            // Snapshot without the framed header: nonce length, nonce, then one GCM stream.
            in.unread(marker);
            int length = in.read();
            if (length < 12 || length > 32) {
                throw new IOException("Invalid snapshot nonce");
            }
            byte[] ciphertextNonce = new byte[length];
            new DataInputStream(in).readFully(ciphertextNonce);
            return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE,
                    wrap, ciphertextNonce));
        }
        DataInputStream data = new DataInputStream(in);
        int wrapNonceLength = data.readUnsignedByte();
        if (wrapNonceLength < 12 || wrapNonceLength > 32) {
            throw new IOException("Invalid key nonce");
        }
        byte[] wrapNonce = new byte[wrapNonceLength];
        data.readFully(wrapNonce);
        int wrappedLength = data.readUnsignedShort();
        // A 32-byte data key plus the 16-byte GCM tag is exactly 48 bytes, the size write
        // produces.
        if (wrappedLength != 48) {
            throw new IOException("Invalid wrapped key");
        }
        byte[] wrapped = new byte[wrappedLength];
        data.readFully(wrapped);
        SecretKey key = new SecretKeySpec(cipher(Cipher.DECRYPT_MODE, wrap,
                wrapNonce).doFinal(wrapped), "AES");
        byte[] prefix = new byte[8];
        data.readFully(prefix);
        return new InputStream() {
            private byte[] chunk = new byte[0];
            private int position;
            private int index;
            private boolean last;

            @Override
            public void close() throws IOException {
                data.close();
            }

            // Returns true while decrypted bytes remain; otherwise reads a frame header whose
            // absolute value is the ciphertext length and whose sign marks the final frame,
            // rejecting lengths outside 16 to CHUNK+16, a final frame other than -16, and
            // MIN_VALUE, whose absolute value stays negative.
            private boolean fill() throws IOException {
                if (position < chunk.length) {
                    return true;
                }
                if (last) {
                    return false;
                }
                int header = data.readInt();
                boolean finalFrame = header < 0;
                if (header == Integer.MIN_VALUE
                        || Math.abs(header) < 16
                        || Math.abs(header) > CHUNK + 16
                        || finalFrame && header != -16) {
                    throw new IOException("Invalid frame");
                }
                byte[] encrypted = new byte[Math.abs(header)];
                data.readFully(encrypted);
                try {
                    // Index and final flag must match those used when sealing, so a dropped,
                    // reordered or relabelled frame fails its tag check.
                    Cipher decryptor = cipher(Cipher.DECRYPT_MODE,
                            key, nonce(prefix, index));
                    decryptor.updateAAD(aad(index, finalFrame));
                    chunk = decryptor.doFinal(encrypted);
                    ++index;
                    position = 0;
                    last = finalFrame;
                    // Once the final frame is accepted, any byte after it makes the snapshot
                    // invalid.
                    if (last && data.read() != -1) {
                        throw new IOException("Trailing snapshot data");
                    }
                    return !last;
                } catch (Exception e) {
                    throw new IOException("Invalid encrypted snapshot", e);
                }
            }

            @Override
            public int read() throws IOException {
                return fill() ? chunk[position++] & 0xFF : -1;
            }

            @Override
            public int read(byte[] output, int offset, int length)
                    throws IOException {
                if (length == 0) {
                    return 0;
                }
                if (!fill()) {
                    return -1;
                }
                int available = Math.min(length,
                        chunk.length - position);
                System.arraycopy(chunk, position, output, offset, available);
                position += available;
                return available;
            }
        };
    }

    static Cipher cipher(int mode, SecretKey key, byte[] nonce)
            throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // With no nonce the provider generates one, which only suits encryption; decryption always
        // passes the stored nonce.
        if (nonce == null) {
            cipher.init(mode, key);
        } else {
            cipher.init(mode, key, new GCMParameterSpec(128, nonce));
        }
        return cipher;
    }

    /**
     * Authenticated data of 5 bytes: the big-endian frame index, then 1 for the final frame or 0
     * otherwise.
     */
    private static byte[] aad(int index, boolean last) {
        return ByteBuffer.allocate(5).putInt(index).put((byte) (
                last ? 1 : 0)).array();
    }

    private static byte[] nonce(byte[] prefix, int index) {
        return ByteBuffer.allocate(12).put(prefix).putInt(
                index).array();
    }

}
