package com.normetix.ua;

import com.normetix.service.SipService;
import com.normetix.service.SipServiceException;
import com.normetix.utils.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.ib.autalk.utils.StorageUtils;

import org.pjsip.pjsua.StackCall;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjsua;

/**
 * Stand-in for the SIP engine's call service under the receiver: answers calls through the fake
 * stack ({@link pjsua}), reads signal levels from it, and records each call. There is no
 * microphone or far-end audio here, so a recording is a short placeholder tone (8 kHz 16-bit mono
 * PCM WAV, as long as the call up to five seconds) under the app's record path.
 */
public class CallService {
    private static final String TAG = "CallService";
    private static final int SAMPLE_RATE = 8000;
    private static final long MAX_TONE_MS = 5000;
    private static final long MIN_TONE_MS = 500;

    public SipService sipService;
    /** The same service, used as the context for strings, prefs and messages. */
    public SipService context;
    public MediaManager mediaManager;
    public IdleListener idleListener;

    private final Map<Integer, Recorder> recorders = new HashMap<Integer, Recorder>();

    private static class Recorder {
        final File file;
        final int way;
        final long start = System.currentTimeMillis();
        boolean open = true;

        Recorder(File file, int way) {
            this.file = file;
            this.way = way;
        }
    }

    public CallService(SipService service) {
        sipService = service;
        context = service;
        mediaManager = new MediaManager(service);
    }

    public boolean isRecording(int callId) {
        synchronized (recorders) {
            Recorder r = recorders.get(callId);
            return r != null && r.open;
        }
    }

    /** A call can be recorded while it is up with its media active. */
    public boolean canRecord(int callId) {
        StackCall call = pjsua.get_call(callId);
        return call != null && call.state != 6 && call.mediaStatus == 1;
    }

    public void answerCall(int callId, int code) throws SipServiceException {
        if (pjsua.call_answer(callId, code, null, null) != 0) {
            throw new SipServiceException("Cannot answer call " + callId + " with " + code);
        }
    }

    public void onCallDisconnected(int callId) throws SipServiceException {
        AppLog.debug(TAG, "call " + callId + " disconnected");
    }

    /** Starts the call's recording; way 1 is an incoming talk, 2 an outgoing one. */
    public void startRecording(int callId, int way) {
        synchronized (recorders) {
            Recorder r = recorders.get(callId);
            if (r != null && r.open) {
                return;
            }
            File dir = recordDir();
            String name = String.format(Locale.US, "talk_%d_%d_%s.wav", System.currentTimeMillis(), callId,
                    way == 1 ? "in" : "out");
            r = new Recorder(new File(dir, name), way);
            try {
                writeTone(r.file, 0, 0);
            } catch (IOException e) {
                AppLog.error(TAG, "cannot record call " + callId, e);
                return;
            }
            recorders.put(callId, r);
        }
    }

    /** Closes the recording: the file then holds the tone for the call's length. */
    public void stopRecording(int callId) {
        synchronized (recorders) {
            Recorder r = recorders.get(callId);
            if (r == null || !r.open) {
                return;
            }
            r.open = false;
            long ms = Math.max(MIN_TONE_MS, Math.min(MAX_TONE_MS, System.currentTimeMillis() - r.start));
            try {
                writeTone(r.file, ms, r.way == 1 ? 440 : 660);
            } catch (IOException e) {
                AppLog.error(TAG, "cannot finish recording of call " + callId, e);
            }
        }
    }

    public File getRecordFile(int callId) throws SipServiceException {
        synchronized (recorders) {
            Recorder r = recorders.get(callId);
            if (r == null) {
                throw new SipServiceException("Call " + callId + " is not recorded");
            }
            return r.file;
        }
    }

    /** The call's recording path, or null if it was not recorded. */
    public String getRecordPath(int callId) {
        synchronized (recorders) {
            Recorder r = recorders.get(callId);
            return r == null ? null : r.file.getAbsolutePath();
        }
    }

    public void setDetectedNatType(String type, int status) {
        AppLog.debug(TAG, "NAT type " + type + " status " + status);
    }

    public long getSignalLevel(int confPort) {
        return pjsua.conf_get_signal_level(confPort);
    }

    public void setupAudio(int callId) {
        AppLog.debug(TAG, "setupAudio " + callId);
    }

    public void teardownAudio() {
        AppLog.debug(TAG, "teardownAudio");
    }

    /** Any clock rate is fine: there is no sound device. */
    public int validateAudioClockRate(int clockRate) {
        return 0;
    }

    public boolean isToneSuppressed(int callId) {
        return false;
    }

    /** Reads the account's registration from the stack into the service. */
    public void updateRegistrationState(int accId) {
        sipService.setRegistrationState(accId, pjsua.acc_is_registered(accId), pjsua.acc_get_status(accId));
    }

    public static String pjStrToString(pj_str_t s) {
        if (s == null) {
            return "";
        }
        String value = s.toString();
        return value == null ? "" : value;
    }

    private File recordDir() {
        if (StorageUtils.getRecordPath() == null) {
            StorageUtils.initPaths(context);
        }
        File dir = new File(StorageUtils.getRecordPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Writes a PCM WAV file holding a sine tone of the given length (0: no samples). */
    private static void writeTone(File file, long ms, int frequency) throws IOException {
        int samples = (int) (SAMPLE_RATE * ms / 1000);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2);
        b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);
        b.putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 8000));
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(b.array());
        } finally {
            out.close();
        }
    }
}
