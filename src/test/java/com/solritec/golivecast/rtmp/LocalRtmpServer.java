package com.solritec.golivecast.rtmp;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The RTMP host for tests: Debian's nginx with its RTMP module (stubs/nginx-rtmp.conf) on
 * 127.0.0.1:1935, recording each published stream to target/nginx-rtmp/record/NAME.flv.
 */
public class LocalRtmpServer {
    public static final File RECORD_DIR = new File("target/nginx-rtmp/record");
    private Process mProcess;

    /** Another run's server may hold the port for a while: then this waits and tries again. */
    public void Start() throws Exception {
        RECORD_DIR.mkdirs();
        for (File f : RECORD_DIR.listFiles()) f.delete();
        File prefix = RECORD_DIR.getParentFile();
        File pid = new File(prefix, "nginx.pid");
        for (int attempt = 0; attempt < 120; attempt++) {
            pid.delete();
            mProcess = new ProcessBuilder("/usr/sbin/nginx", "-p", prefix.getAbsolutePath() + "/",
                    "-c", new File("stubs/nginx-rtmp.conf").getAbsolutePath(), "-e", "error.log")
                    .redirectErrorStream(true).redirectOutput(new File(prefix, "nginx.out")).start();
            // nginx writes its pid file once it listens.
            while (mProcess.isAlive()) {
                if (pid.exists() && new String(Files.readAllBytes(pid.toPath())).trim().equals("" + mProcess.pid())) return;
                Thread.sleep(100);
            }
            Thread.sleep(1000);
        }
        throw new IOException("nginx could not listen on 127.0.0.1:1935");
    }

    public void Stop() throws InterruptedException {
        mProcess.destroy();
        mProcess.waitFor();
    }

    /** The FLV tags recorded for a stream, each as {type, payload}. */
    public static List<Object[]> RecordedTags(String stream) throws IOException {
        ByteBuffer flv = ByteBuffer.wrap(Files.readAllBytes(new File(RECORD_DIR, stream + ".flv").toPath()));
        List<Object[]> tags = new ArrayList<>();
        flv.position(13);
        while (flv.remaining() >= 15) {
            int type = flv.get() & 0x1F;
            int size = ((flv.get() & 0xFF) << 16) | (flv.getShort() & 0xFFFF);
            flv.position(flv.position() + 7);
            byte[] payload = new byte[size];
            flv.get(payload);
            flv.getInt();
            tags.add(new Object[]{type, payload});
        }
        return tags;
    }
}
