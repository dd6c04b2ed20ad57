/*
 * Runs a sender thread that writes queued control commands through the Bluetooth manager,
 * resending each until a matching acknowledgement arrives or its retries run out. It also turns
 * incoming byte chunks into tags, data and partial results for the listener. onReceive takes a
 * 4-byte chunk as one tag and an 8-byte chunk as a tag pair, and buffers any other chunk until the
 * data ends in "dted" or "syed". txAckCommand matches acks for mode_ and releases the wait in
 * sendToRemote through bInterrupt_ and waitCondition_. Commands from addPendingCommand are never
 * sent alone: they travel in front of the next "dted" or "akdr" tag. The thread starts in the
 * constructor and runs until finishQueue; stopHandler drops queued work and refuses new queued
 * commands until reset.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import android.os.ConditionVariable;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.primitives.Bytes;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils;

public class CommandHandler extends Thread
{
    /**
     * start() is called last, and field initializers have already run by then, so run sees the
     * condition variable, the lock and the receive buffer ready.
     */
    public CommandHandler(CommandListener listener, int mode, String name)
    {
        super(name);
        listener_ = listener;
        bluetoothManager_ = BluetoothManager.getInstance();
        mode_ = mode;
        cmdQueue_ = new ArrayList<QueuedCommand>();
        pendingQueue_ = new ArrayList<QueuedCommand>();
        send2remoteStat_ = new CommonUtils.AckMetrics.AckStatistics();
        start();
    }

    /**
     * Null or empty input is ignored. A 3-char tag passes its fourth byte to onCommand as the
     * value; a 4-char tag passes value 0.
     */
    public void onReceive(final byte[] command)
    {
        if (null == command || command.length <= 0) return;
        // A chunk of exactly 4 bytes is taken as one tag and is never added to receiveBuffer_. A
        // tag size other than 3 or 4 drops the chunk.
        if (4 == command.length) {
            int commandSize = TagParser.SizeParser.tagSize(command);
            switch (commandSize) {
            case 3:
            {
                final String commandRecvd = new String(command, 0, 3);
                listener_.onCommand(commandRecvd, command[3]);
                break;
            }
            case 4:
            {
                final String commandRecvd = new String(command, 0, 4);
                // Runs before the per-tag handling so that, when this tag is an ack for mode_, the
                // waiting send is released first. Tags that are not acks for the mode are ignored
                // there.
                txAckCommand(commandRecvd);
                switch (commandRecvd) {
                case "syst":
                    // The reply goes through the queue, so it is resent until the peer
                    // acknowledges it in turn.
                    enqueueCommand("akit");
                    listener_.onCommand(commandRecvd, 0);
                    break;
                case "syed":
                {
                    byte[] partialData = receiveBuffer_.toByteArray();
                    final int partialDataLength = partialData.length;
                    // Data gathered from earlier chunks is delivered as a partial result. If the
                    // buffer is empty, nothing is delivered and no asdr is queued.
                    if (partialDataLength > 0) {
                        listener_.onPartial(partialData, partialDataLength);
                        receiveBuffer_.reset();
                        enqueueCommand("asdr");
                    }
                    break;
                }
                // Unlike the other tags, syer is not passed to the listener.
                case "syer":
                    enqueueCommand("asdr");
                    break;
                case "asdr":
                {
                    // akse is written once, outside the queue, so it is never retried and does not
                    // wait behind queued commands. The same holds for ctps below.
                    sendImmediateData("akse".getBytes());
                    listener_.onCommand(commandRecvd, 0);
                    break;
                }
                case "svps":
                {
                    sendImmediateData("ctps".getBytes());
                    listener_.onCommand(commandRecvd, 0);
                    break;
                }
                default:
                    listener_.onCommand(commandRecvd, 0);
                    break;
                }
                break;
            }
            }
        } else if (8 == command.length) {
            // An 8-byte frame ends the exchange started by sendDataFrame. The command held in
            // pendingCmd_ is released, so the next takePending moves on to pendingQueue_.
            synchronized (pendingLock_) {
                pendingCmd_ = null;
            }
            // The first four bytes are a tag reported to the listener as for a 4-byte chunk, but
            // without txAckCommand. The last four bytes select the action.
            byte[] header = Arrays.copyOfRange(command, 0, 4);
            switch (TagParser.SizeParser.tagSize(header)) {
            case 3:
                listener_.onCommand(new String(header, 0, 3), header[3]);
                break;
            case 4:
                listener_.onCommand(new String(header, 0, 4), 0);
                break;
            }
            byte[] trailer = Arrays.copyOfRange(command, 4, 8);
            final String commandRecvd = new String(trailer, 0, 4);
            switch (commandRecvd) {
            case "akdr":
            {
                // akdr counts as an ack in mode 0. aked, an ack tag for mode 1, is written once in
                // reply.
                txAckCommand(commandRecvd);
                sendImmediateData("aked".getBytes());
                listener_.onCommand(commandRecvd, 0);
                break;
            }
            case "dted":
            {
                byte[] bufferedData = receiveBuffer_.toByteArray();
                final int bufferedLength = bufferedData.length;
                // A buffer of 4 bytes or fewer has no tag to parse, so nothing is replied or
                // delivered. pendingCmd_ was cleared above, so the pending check only looks at
                // pendingQueue_.
                if (bufferedLength > 4) {
                    byte[] akdr = "akdr".getBytes();
                    byte[] nocd = "nocd".getBytes();
                    if (isPendingEmpty()) {
                        enqueueCommand(Bytes.concat(nocd, akdr));
                    } else {
                        // Here takePending removes the head of pendingQueue_ without keeping it in
                        // pendingCmd_.
                        final byte[] pendingCmd = takePending();
                        if (!CommonUtils.isNullOrEmpty(pendingCmd)) {
                            enqueueCommand(Bytes.concat(pendingCmd, akdr));
                        } else {
                            enqueueCommand(Bytes.concat(nocd, akdr));
                        }
                    }
                    // The whole buffer, trailing tag included, goes to onData on this path.
                    listener_.onData(bufferedData, bufferedLength);

                    /* parse the command tag at the end of the data */
                    byte[] parameters = Arrays.copyOfRange(bufferedData, bufferedLength - 4, bufferedLength);
                    int commandSize = TagParser.SizeParser.tagSize(parameters);
                    // The buffer is emptied before the tag is reported. bufferedData is a separate
                    // copy made by toByteArray.
                    receiveBuffer_.reset();
                    switch (commandSize) {
                    case 3:
                        listener_.onCommand(new String(parameters, 0, 3), parameters[3]);
                        break;
                    case 4:
                    {
                        listener_.onCommand(new String(parameters, 0, 4), 0);
                        break;
                    }
                    }
                }
                break;
            }
            default:
                break;
            }
        } else {
            // Any other length is appended, and the whole accumulated buffer is examined again
            // each time.
            receiveBuffer_.write(command, 0, command.length);
            byte[] buffer = receiveBuffer_.toByteArray();
            final int bufferSize = buffer.length;
            // With 8 bytes or fewer there is no room for data plus a tag plus a trailer, so the
            // bytes wait for more chunks.
            if (bufferSize <= 8) return;
            int trailerSize = 4;
            byte[] trailer = Arrays.copyOfRange(buffer, bufferSize - trailerSize, bufferSize);
            final String ctailer = new String(trailer, 0, trailer.length);
            switch (ctailer) {
            case "dted":
            {
                byte[] akdr = "akdr".getBytes();
                byte[] nocd = "nocd".getBytes();
                if (isPendingEmpty()) {
                    enqueueCommand(Bytes.concat(nocd, akdr));
                } else {
                    final byte[] pendingCmd = takePending();
                    if (!CommonUtils.isNullOrEmpty(pendingCmd))
                        enqueueCommand(Bytes.concat(pendingCmd, akdr));
                    else
                        enqueueCommand(Bytes.concat(nocd, akdr));
                }
                // For a 20-byte buffer, onData gets length 12 (bytes 0 to 11), the tag is bytes 12
                // to 15 and dted is bytes 16 to 19. Unlike the 8-byte path, the tag is left out of
                // the data length.
                listener_.onData(buffer, bufferSize - trailerSize - 4);

                /* parse the command tag in front of the data end tag */
                byte[] parameters = Arrays.copyOfRange(buffer, bufferSize - trailerSize - 4, bufferSize - trailerSize);
                int commandSize = TagParser.SizeParser.tagSize(parameters);
                receiveBuffer_.reset();
                switch (commandSize) {
                case 3:
                    listener_.onCommand(new String(parameters, 0, 3), parameters[3]);
                    break;
                case 4:
                {
                    final String commandRecvd = new String(parameters, 0, 4);
                    listener_.onCommand(commandRecvd, 0);
                    break;
                }
                }
                break;
            }
            case "syed":
            {
                // The partial result covers everything before the 4-byte trailer, for example 12
                // bytes of a 16-byte buffer. The ack check runs before delivery.
                int dataPartitionSize = bufferSize - trailerSize;
                txAckCommand(ctailer);
                listener_.onPartial(buffer, dataPartitionSize);
                receiveBuffer_.reset();
                enqueueCommand("asdr");
                break;
            }
            // Any other ending leaves the bytes buffered for later chunks.
            default:
                break;
            }
        }
    }

    /**
     * Decides whether a received tag completes the send waiting in sendToRemote. In mode 0, akit,
     * asdr, ctps and akdr do; in mode 1, aked, syed, syer and akse do; in any other mode none
     * does. A match sets bInterrupt_ and opens waitCondition_, which ends the retry loop after its
     * current wait.
     */
    private void txAckCommand(final String commandRecvd)
    {
        if (Strings.isNullOrEmpty(commandRecvd))
            return;
        if (0 == mode_) {
            switch (commandRecvd) {
            case "akit":
            case "asdr":
            case "ctps":
            case "akdr":
                break;
            default:
                return;
            }
        } else if (1 == mode_) {
            switch (commandRecvd) {
            case "aked":
                // accumulate acknowledge round-trip times over a window of acknowledges
                if (send2remoteStat_.count < CommonUtils.AckMetrics.AckStatistics.windowSize) {
                    // lastAckTime is stamped by each write in sendToRemote and zeroed once
                    // counted, so a second ack for the same write adds nothing.
                    if (0 != send2remoteStat_.lastAckTime) {
                        send2remoteStat_.count++;
                        send2remoteStat_.totalAckTime += (System.currentTimeMillis() - send2remoteStat_.lastAckTime);
                        send2remoteStat_.lastAckTime = 0;
                    }
                } else if (send2remoteStat_.count == CommonUtils.AckMetrics.AckStatistics.windowSize) {
                    send2remoteStat_.lastAverageTime = send2remoteStat_.totalAckTime / send2remoteStat_.count;
                    if (0 != send2remoteStat_.lastAckTime) {
                        send2remoteStat_.count = 1;
                        send2remoteStat_.totalAckTime = (System.currentTimeMillis() - send2remoteStat_.lastAckTime);
                        send2remoteStat_.lastAckTime = 0;
                    }
                }
                break;
            case "syed":
            case "syer":
            case "akse":
                break;
            default:
                return;
            }
        } else {
            return;
        }
        bInterrupt_ = true;
        waitCondition_.open();
    }

    /**
     * syst goes through the queue. In mode 0 its retries stop when akit comes back, since
     * onReceive queues akit for a received syst.
     */
    public void sendSystemCommand()
    {
        enqueueCommand("syst");
    }

    /**
     * The header is written once right away, and the following syed or syer is queued and retried.
     * A null or empty header sends only syer.
     */
    public void sendResponse(byte[] rspHeader)
    {
        String cmd;
        if (!CommonUtils.isNullOrEmpty(rspHeader)) {
            sendImmediateData(rspHeader);
            cmd = "syed";
        } else cmd = "syer";
        enqueueCommand(cmd);
    }

    /**
     * Null or empty frames send nothing. The frame is written once with the reneeciou prefix, then
     * the next pending command (or nocd) followed by dted is queued and retried until
     * acknowledged.
     */
    public void sendDataFrame(final byte[] dataFrame)
    {
        if (CommonUtils.isNullOrEmpty(dataFrame))
            return;

        byte[] startTag = "reneeciou".getBytes();
        byte[] endTag = "dted".getBytes();
        byte[] nextCmd;
        if (isPendingEmpty()) {
            nextCmd = "nocd".getBytes();
        } else {
            final byte[] pendingCmd = takePending();
            if (!CommonUtils.isNullOrEmpty(pendingCmd)) {
                // Kept so that isPendingEmpty stays false and takePending keeps returning this
                // command until onReceive gets an 8-byte frame.
                this.pendingCmd_ = pendingCmd;
                nextCmd = pendingCmd;
            } else
                nextCmd = "nocd".getBytes();
        }
        sendImmediateData(Bytes.concat(startTag, dataFrame));
        enqueueCommand(Bytes.concat(nextCmd, endTag));
    }

    public boolean isStopped()
    {
        return bStop_;
    }

    /**
     * Opening waitCondition_ makes a wait in progress return at once. Because bInterrupt_ stays
     * false, any retries left are written back to back, and onFinish then reports no ack. The
     * receive buffer is emptied outside the monitor.
     */
    public void stopHandler()
    {
        synchronized (this) {
            bStop_ = true;
            waitCondition_.open();
            logUnhandledCommands();
            // Wakes run, which in mode 0 then sends svps.
            notifyAll();
        }
        receiveBuffer_.reset();
    }

    private boolean isPendingEmpty()
    {
        // A command kept in pendingCmd_ until its ack still counts as pending.
        return null == pendingCmd_ && pendingQueue_.isEmpty();
    }

    /**
     * run leaves its loop at its next check of bFinish_. Commands still queued are not sent;
     * logUnhandledCommands counts and drops them. Nothing clears bFinish_, so the thread cannot be
     * resumed.
     */
    public void finishQueue()
    {
        synchronized (this) {
            bFinish_ = true;
            waitCondition_.open();
            notifyAll();
        }
    }

    /**
     * Returns how many commands were dropped, or 0 for an empty queue.
     */
    private int clearQueued()
    {
        int outstanding = 0;
        synchronized (this) {
            if (!cmdQueue_.isEmpty()) {
                outstanding = cmdQueue_.size();
                cmdQueue_.clear();
            }
        }
        return outstanding;
    }

    private int clearPending()
    {
        int outstanding = 0;
        synchronized (pendingLock_) {
            if (!pendingQueue_.isEmpty()) {
                outstanding = pendingQueue_.size();
                pendingQueue_.clear();
            }
        }
        return outstanding;
    }

    /**
     * Returns pendingCmd_ without clearing it; otherwise it removes and returns the head of
     * pendingQueue_. Entries from addPendingCommand always have bPending_ set, so such a head is
     * always returned. Returns null when both are empty.
     */
    private byte[] takePending()
    {
        synchronized (pendingLock_) {
            if (null != pendingCmd_)
                return pendingCmd_;
            if (!pendingQueue_.isEmpty()) {
                QueuedCommand head = pendingQueue_.remove(0);
                if (null != head && head.bPending_)
                    return head.mCommand_;
            }
        }
        return null;
    }

    /**
     * From stopHandler this runs with the monitor held, so clearQueued re-enters it and
     * clearPending takes pendingLock_ inside it.
     */
    private void logUnhandledCommands()
    {
        Log.w(TAG, "Cmd handler thread stopped with " + clearQueued() + " unhandled commands in the command queue");
        Log.w(TAG, "Cmd handler thread stopped with " + clearPending() + " unhandled commands in the pending command queue");
    }

    /**
     * A single write with no queueing, retry or ack wait, used for replies and payloads.
     */
    private void sendImmediateData(final byte[] data)
    {
        if (!CommonUtils.isNullOrEmpty(data))
            bluetoothManager_.write(data);
    }

    /**
     * Returns false for null or empty input or after stopHandler. The command is sent later in
     * front of a dted or akdr tag.
     */
    public boolean addPendingCommand(final byte[] cmd)
    {
        if (CommonUtils.isNullOrEmpty(cmd) || bStop_)
            return false;
        synchronized (pendingLock_) {
            QueuedCommand entry = new QueuedCommand();
            entry.mCommand_ = cmd;
            entry.bPending_ = true;
            pendingQueue_.add(entry);
            return true;
        }
    }

    /**
     * Converts with the platform default charset. Null or empty strings are dropped.
     */
    private void enqueueCommand(String cmd)
    {
        if (!Strings.isNullOrEmpty(cmd))
            enqueueCommand(cmd.getBytes());
    }

    /**
     * Dropped after stopHandler until reset. notifyAll wakes run if it is waiting on an empty
     * queue.
     */
    private void enqueueCommand(final byte[] cmd)
    {
        if (CommonUtils.isNullOrEmpty(cmd) || bStop_)
            return;
        QueuedCommand entry = new QueuedCommand();
        entry.mCommand_ = cmd;
        entry.bPending_ = false;
        synchronized (this) {
            cmdQueue_.add(entry);
            notifyAll();
        }
    }

    /**
     * Lets enqueueCommand and addPendingCommand accept commands again and closes waitCondition_ so
     * the next send waits in full. It does not clear bFinish_ or the queues.
     */
    public void reset()
    {
        bStop_ = false;
        waitCondition_.close();
        bInterrupt_ = false;
    }

    @Override
    public void run()
    {
        while (true) {
            QueuedCommand cmd;
            synchronized (this) {
                // While stopped in mode 0, each pass of the loop, including each wake-up, sends
                // svps again with 5 tries of 200 ms. This runs with the monitor held, so callers
                // of enqueueCommand, stopHandler and finishQueue wait until it ends.
                if (bStop_ && 0 == mode_) {
                    waitCondition_.close();
                    sendToRemote("svps".getBytes(), 5, 200);
                }
                // Checked after the svps step, so in mode 0 a stop followed by finishQueue still
                // sends svps before leaving.
                if (bFinish_)
                    break;
                if (cmdQueue_.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "run(): InterruptedException caught: ", e);
                    }
                    // After a wake-up the loop starts over, so bStop_ and bFinish_ are checked
                    // before a command is taken.
                    continue;
                }
                cmd = cmdQueue_.remove(0);
            }
            // Sent outside the monitor with 3 tries of 250 ms, so new commands can be queued while
            // it retries.
            if (null != cmd)
                sendToRemote(cmd.mCommand_, 3, 250);
        }
        logUnhandledCommands();
    }

    /**
     * Sends run one at a time. Each attempt stamps lastAckTime, writes, and waits up to millisec
     * for txAckCommand. With retry 3, 250 ms and no ack, three writes and about 750 ms of waiting
     * pass before onFinish reports false. An ack after the second write ends the loop after that
     * wait, and onFinish reports true.
     */
    private void sendToRemote(final byte[] sendBuffer, int retry, int millisec)
    {
        if (!CommonUtils.isNullOrEmpty(sendBuffer)) {
            // A late ack that came while nothing waited must not count for this command.
            waitCondition_.close();
            bInterrupt_ = false;
            int attempts = 0;
            while (!bInterrupt_ && attempts < retry) {
                send2remoteStat_.lastAckTime = System.currentTimeMillis();
                bluetoothManager_.write(sendBuffer);
                attempts++;
                waitCondition_.block(millisec);
            }
            if (!bInterrupt_) {
                listener_.onFinish(sendBuffer, false);
            } else {
                listener_.onFinish(sendBuffer, true);
            }
            waitCondition_.close();
            bInterrupt_ = false;
        }
    }

    private final String TAG = "CommandHandler";
    /**
     * 0 and 1 select the ack tags in txAckCommand, and 0 also makes run send svps once stopped.
     * With any other value no tag is an ack, so every queued send runs all its retries.
     */
    private int mode_;
    private BluetoothManager bluetoothManager_;
    /**
     * Opened by txAckCommand, stopHandler and finishQueue. Only sendToRemote blocks on it.
     */
    private ConditionVariable waitCondition_ = new ConditionVariable();
    /**
     * Guards pendingQueue_ and pendingCmd_ in takePending, clearPending, addPendingCommand and the
     * 8-byte path. cmdQueue_ uses this object's monitor instead.
     */
    private final Object pendingLock_ = new Object();
    private ArrayList<QueuedCommand> cmdQueue_;
    private ArrayList<QueuedCommand> pendingQueue_;
    private CommandListener listener_;
    /**
     * Holds chunks whose length is neither 4 nor 8 until a dted or syed trailer ends them.
     */
    private ByteArrayOutputStream receiveBuffer_ = new ByteArrayOutputStream();
    /**
     * The command sendDataFrame sent in front of dted, held until the peer's 8-byte reply.
     */
    private byte[] pendingCmd_;
    private CommonUtils.AckMetrics.AckStatistics send2remoteStat_;
    private boolean bFinish_ = false;
    /**
     * Set only by txAckCommand, and cleared by sendToRemote and reset.
     */
    private boolean bInterrupt_ = false;
    /**
     * Blocks enqueueCommand and addPendingCommand, but not the direct writes of sendImmediateData.
     */
    private boolean bStop_ = false;

    /**
     * bPending_ is true for entries from addPendingCommand and false for those from
     * enqueueCommand. takePending only returns entries with it set.
     */
    private static class QueuedCommand
    {
        byte[] mCommand_;
        boolean bPending_;
    }

    /**
     * value is the fourth byte for 3-char tags and 0 for 4-char tags. len may be shorter than
     * data.length.
     */
    public interface CommandListener
    {
        void onCommand(String tag, int value);
        void onData(byte[] data, int len);
        void onFinish(byte[] data, boolean acknowledged);
        void onPartial(byte[] data, int len);
    }
}
