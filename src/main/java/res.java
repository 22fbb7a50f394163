import java.io.ByteArrayInputStream;
import java.io.InputStream;

// One resource: the bytes of an archive entry or of a fetched file.
public class res implements Runnable {

    public boolean finished;
    private InputStream in;
    private resm manager;
    private byte[] data = new byte[0];

    public res(ng engine, InputStream in, resm manager) {
        this.in = in;
        this.manager = manager;
    }

    // Reads the stream to its end; finished also when reading fails.
    public void load() {
        try {
            data = in.readAllBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (this) {
            finished = true;
            notifyAll();
        }
        manager.pr.removeElement(this);
    }

    public void run() {
        load();
    }

    public byte[] getData() {
        return data;
    }

    // A fresh stream over the bytes, once they are all there.
    public synchronized InputStream is() {
        while (!finished) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        return new ByteArrayInputStream(data);
    }
}
