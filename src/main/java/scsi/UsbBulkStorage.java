/*
 * Runs SCSI commands over a USB interface by exchanging the information units named in the
 * comments. getTransportProtocol must succeed first: it parses the raw descriptors, picks four
 * endpoints by their companion value, claims the interface and sets up async I/O, plus streams on
 * 1024-byte packets. transfer gathers or scatters caller buffers through one cached direct buffer
 * and passes it to transferCommand, which sends a 32-byte request holding the command block and
 * lun entry, moves any data, reads the status and retries. parseSense turns that status into null
 * or an exception, and readStatus fills blockLengths from a report luns reply.
 */
package scsi;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.lorsalor.usb.AsyncIoException;
import com.lorsalor.usb.UsbFs;
import com.lorsalor.usb.mass.MassStorageInterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import usb.descriptor.ConfigurationDescriptor;
import usb.descriptor.ContainerDescriptor;
import usb.descriptor.DescriptorParser;
import usb.descriptor.DescriptorTree;
import usb.descriptor.DeviceDescriptor;
import usb.descriptor.EndpointDescriptor;
import usb.descriptor.InterfaceDescriptor;
import usb.descriptor.Descriptor;
import usb.descriptor.UsbDescriptor;
import app.log.LogUtil;
import superspeed.CompanionParser;
import superspeed.SuperSpeedCompanion;
import usb.transfer.NativeAsyncIo;

public final class UsbBulkStorage extends MassStorageInterface {
    /**
     * Only creates the async I/O helper; the endpoints, queues and superSpeed stay unset until
     * getTransportProtocol runs.
     */
    public UsbBulkStorage(UsbStorageDevice deviceRegistry, UsbInterface inf, UsbDeviceConnection connection) {
        super(deviceRegistry, inf, connection);
        asyncTransfer = new UsbFs();
    }

    /**
     * Initialised in getTransportProtocol and then used for every bulk submission in
     * transferCommand.
     */
    public final NativeAsyncIo asyncTransfer;
    /**
     * bulkInEndpoint is the endpoint the 32-byte request goes to, and bulkOutEndpoint is the one
     * the response is read from; both are chosen by companion value in getTransportProtocol.
     */
    public UsbEndpoint bulkInEndpoint, bulkOutEndpoint;
    /**
     * Raw addresses of those two endpoints, written byte by byte into the endpoint arrays that
     * transferCommand submits.
     */
    public byte inEndpointAddress, outEndpointAddress;
    /**
     * Holds one empty deque per endpoint number, from 0 up to the highest of the four endpoints'
     * numbers.
     */
    public ArrayDeque[] endpointQueues;
    /**
     * Gather buffer reused across transfer calls; it is null while a transfer is using it.
     */
    public ByteBuffer cachedBuffer;
    /**
     * True when the data-in endpoint has a 1024-byte max packet size; it selects a single streamed
     * submission instead of the two-step exchange in transferCommand.
     */
    public boolean superSpeed;
    /**
     * Holds one request field per lun, indexed by command.lun. It starts as a single zero so lun 0
     * works before readStatus, and a zero entry leaves request bytes 8-15 unwritten.
     */
    public long[] blockLengths = new long[]{0};

    /**
     * The reply type comes from byte 0. Only a type 3 reply with status byte 6 equal to zero
     * yields null. A non-zero status is returned rather than thrown so transferCommand can retry
     * it, while type 4 and unknown types throw at once.
     */
    public static CommandException parseSense(ByteBuffer data, ScsiCommand command) throws CommandException {
        CommandException exception = null;
        int type = data.get(0);
        switch (type) {
            // Sense IU
            case 3:
                // Switches the caller's buffer to big-endian for the reads below, and the change
                // remains after return.
                data.order(ByteOrder.BIG_ENDIAN);
                final byte status = data.get(6);
                if (status != 0) {
                    final short senseLength = data.getShort(14);
                    // Only an 18-byte sense block is unpacked; it starts at offset 8 + 8 = 16, and
                    // any other length gives a plain failure with no sense details.
                    if (senseLength == 18) {
                        data.position(8 + 8);
                        // The slice begins at offset 16 and shares the response's content rather
                        // than copying it.
                        final ByteBuffer senseData = data.slice();
                        final androidx.emoji2.text.w_2 queueCommand =
                                new androidx.emoji2.text.w_2(senseData, 10);
                        exception = new CommandFailedException(command, queueCommand);
                    } else {
                        exception = new CommandException("Command Failed", command, Phase.STATUS);
                    }
                    break;
                }
                // A zero status leaves exception null, which callers treat as success.
                break;
            // Response IU
            case 4:
                // The code is masked so it prints unsigned: a byte of 0x84 shows as 84, not as a
                // negative value.
                final int responseCode = data.get(7) & 0xFF;
                throw new CommandException("Got RESPONSE IU. Code: 0x" + Integer.toHexString(responseCode),
                        command, Phase.STATUS);
            default:
                final StringBuilder error = new StringBuilder();
                error.append("Expected SENSE IU. Got: ");
                // Hex dump of the received bytes
                final StringBuilder dump = new StringBuilder(data.remaining() * 3);
                // A duplicate is walked so data's position is unchanged. It covers position to
                // limit, writing each byte as two hex digits and a space, so 0x5 becomes "05 ".
                final ByteBuffer copy = data.duplicate();
                while (copy.hasRemaining()) {
                    final String hex = Integer.toHexString(copy.get() & 0xff);
                    if (hex.length() == 1) {
                        dump.append('0');
                    }
                    dump.append(hex);
                    dump.append(' ');
                }
                error.append(dump.toString());
                throw new CommandException(error.toString(), command, Phase.STATUS);
        }
        return exception;
    }

    /**
     * Always throws, choosing the message by how far the exchange got. Unsent request bytes mean
     * the send failed; a response with a few bytes in it (1 to 3 when called from transferCommand
     * after a full send) is unknown; and an empty response means the status never arrived.
     */
    public static void throwCommandFailure(ScsiCommand command, ByteBuffer send, ByteBuffer receive)
            throws CommandException {
        if (send.hasRemaining()) {
            throw new CommandException("Send Command Failed", command, Phase.SEND);
        }
        if (receive.position() != 0) {
            throw new CommandException("Unknown Error", command, Phase.SEND);
        }
        throw new CommandException("Receive Status Failed", command, Phase.STATUS);
    }

    /**
     * Returns 0 when ready, or a distinct negative code for each failed step: -10 closed registry,
     * -1 no configuration, -2 no matching interface, -3 fewer than four endpoint descriptors, -4
     * to -7 a missing endpoint role, -9 claim refused, -8 async init failed.
     */
    @Override
    public final int getTransportProtocol() {
        if(!registry.isOpen()) {
            return -10;
        }

        final UsbDeviceConnection connection = this.connection;
        final byte[] descriptors = connection.getRawDescriptors();
        final DeviceDescriptor device = new DeviceDescriptor(descriptors);
        final DescriptorTree descriptorTree = new DescriptorTree();
        final CompanionParser companionParser = new CompanionParser();
        // Keyed by interface class (high byte) and subclass (low byte)
        descriptorTree.descriptorsByType.put(2054, companionParser);
        final ByteBuffer rawDescriptors = ByteBuffer.wrap(descriptors);
        rawDescriptors.order(ByteOrder.LITTLE_ENDIAN);
        // Skips the device descriptor, using its own first byte as its length, so parsing starts
        // at whatever follows it.
        rawDescriptors.position(device.buffer.get(0) & 0xff);
        // The stack holds the chain of open descriptors from the device down to the newest one
        // that can take children; it starts with just the device.
        final ArrayList stack = descriptorTree.descriptors;
        stack.clear();
        stack.add(device);
        // Only the type byte at position + 1 is peeked here, so the loop ends only if the
        // createDescriptor calls move the position forward.
        while (rawDescriptors.hasRemaining()) {
            final byte descriptorType = rawDescriptors.get(rawDescriptors.position() + 1);
            // The class parser set by the last interface descriptor gets the first try, and the
            // generic factory handles any descriptor it returns null for.
            final DescriptorParser classParser = descriptorTree.parser;
            UsbDescriptor parsed = null;
            if (classParser != null) {
                parsed = classParser.createDescriptor(descriptorType, rawDescriptors);
            }
            if (parsed == null) {
                parsed = descriptorTree.factory.createDescriptor(descriptorType, rawDescriptors);
            }
            // Each interface descriptor selects the class parser for the descriptors after it,
            // keyed as class << 8 | subclass. For example, class 8 with subclass 6 gives 8 * 256 +
            // 6 = 2054, the key the companion parser is stored under.
            if (parsed instanceof InterfaceDescriptor) {
                final InterfaceDescriptor interfaceDescriptor = (InterfaceDescriptor) parsed;
                final int interfaceClass = interfaceDescriptor.buffer.get(5) & 0xff;
                descriptorTree.parser = (DescriptorParser) descriptorTree.descriptorsByType
                        .get(interfaceDescriptor.buffer.get(6) & 0xff | interfaceClass << 8);
            }
            // Find the nearest open descriptor that accepts this one as a child
            Descriptor parent = null;
            // Walks the stack from the newest entry down. The first entry the new descriptor
            // accepts becomes its parent, and every entry above it is dropped from the stack.
            for (int s = stack.size() - 1; s >= 0; s--) {
                final Descriptor candidate = (Descriptor) stack.get(s);
                if (parsed.accepts(candidate)) {
                    stack.subList(s + 1, stack.size()).clear();
                    parent = candidate;
                    break;
                }
            }
            if (parent != null) {
                ((ContainerDescriptor) parent).children.add(parsed);
                // Only Descriptor instances are pushed, so other parsed types become leaves that
                // never receive children.
                if (parsed instanceof Descriptor) {
                    stack.add((Descriptor) parsed);
                }
            } else {
                // A descriptor with no accepting entry on the stack is logged and left out of the
                // tree.
                LogUtil.log(Level.WARNING, DescriptorTree.interfaceSimpleName,
                        "Parent not found for " + parsed);
            }
        }
        final ConfigurationDescriptor config =
                ContainerDescriptor.findChild(device, ConfigurationDescriptor.class);
        if (config == null) {
            return -1;
        }

        // Takes the first interface descriptor whose number (byte 2) and alternate setting (byte
        // 3) match the Android interface.
        InterfaceDescriptor iDesc = null;
        final UsbInterface usbInterface = this.usbInterface;
        final int interfaceId = usbInterface.getId();
        final byte alternateSetting = (byte) usbInterface.getAlternateSetting();
        for (UsbDescriptor desc : Collections.unmodifiableList(config.children)) {
            if (!(desc instanceof InterfaceDescriptor)) {
                continue;
            }
            final InterfaceDescriptor interfaceDesc = (InterfaceDescriptor) desc;
            if ((interfaceDesc.buffer.get(2) & 0xFF) != interfaceId) {
                continue;
            }
            if (interfaceDesc.buffer.get(3) != alternateSetting) {
                continue;
            }
            iDesc = interfaceDesc;
            break;
        }
        if (iDesc == null) {
            return -2;
        }

        final ArrayList<EndpointDescriptor> endpointDescriptors =
                new ArrayList<>();
        for (UsbDescriptor childDesc : Collections.unmodifiableList(iDesc.children)) {
            if (EndpointDescriptor.class.isInstance(childDesc)) {
                endpointDescriptors.add((EndpointDescriptor) childDesc);
            }
        }
        // Four endpoint roles must be filled below, so fewer than four descriptors fails early;
        // extra descriptors are allowed.
        final int expectedEndPoints = 4;
        if (endpointDescriptors.size() < expectedEndPoints) {
            return -3;
        }

        // Maps each Android endpoint by address so descriptor entries can be turned into
        // UsbEndpoint objects.
        HashMap<Integer, UsbEndpoint> endpointNumberMap = new HashMap<>();
        for (int endpointIndex = 0; endpointIndex < usbInterface.getEndpointCount();
             endpointIndex++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
            endpointNumberMap.put(endpoint.getAddress(), endpoint);
        }
        // Byte 2 of each endpoint's companion sets its role: 1 is the request endpoint, 2 the
        // response endpoint, 3 incoming data and 4 outgoing data. Endpoints with no companion or
        // with another value are ignored, and a later endpoint with the same value overwrites an
        // earlier one.
        for (EndpointDescriptor endpointDescriptor:endpointDescriptors) {
            final SuperSpeedCompanion companion = ContainerDescriptor
                    .findChild(endpointDescriptor, SuperSpeedCompanion.class);
            if (companion != null) {
                switch (companion.buffer.get(2)) {
                    case 3:
                        inEndpoint =  endpointNumberMap.get(endpointDescriptor.getAddress());
                        break;
                    case 2:
                        bulkOutEndpoint =  endpointNumberMap.get(endpointDescriptor.getAddress());
                        outEndpointAddress = (byte) endpointDescriptor.getAddress();
                        break;
                    case 1:
                        bulkInEndpoint =  endpointNumberMap.get(endpointDescriptor.getAddress());
                        inEndpointAddress = (byte) endpointDescriptor.getAddress();
                        break;
                    case 4:
                        outEndpoint =  endpointNumberMap.get(endpointDescriptor.getAddress());
                        break;
                }
            }
        }
        if (bulkInEndpoint == null) {
            return -4;
        }
        if (bulkOutEndpoint == null) {
            return -5;
        }
        if(inEndpoint == null) {
            return -6;
        }
        // Any packet size other than 1024, such as 512, leaves superSpeed false and selects the
        // two-step path.
        superSpeed = (inEndpoint.getMaxPacketSize() == 1024);
        if(outEndpoint == null) {
            return -7;
        }
        // Tries a normal claim first and forces it only if that fails; -9 means both attempts
        // failed.
        boolean forceClaim = false;
        if (!connection.claimInterface(usbInterface, forceClaim)) {
            forceClaim = true;
            if (!connection.claimInterface(usbInterface, forceClaim)) {
                return -9;
            }
        }

        connection.setInterface(usbInterface);

        // Runs after the interface is claimed and before any streams are requested; a non-zero
        // result aborts with -8.
        final AsyncIoException openException = new AsyncIoException(0, 0);
        if (asyncTransfer.bulkTransferAsyncInit(openException) != 0) {
            return -8;
        }
        if (superSpeed) {
            // Requests streams for the data-out, data-in and response endpoints, the three that
            // transferCommand tags with stream 1. The request endpoint uses stream 0 and is left
            // out, and the buffer's position, 3, is passed along with the buffer.
            final ByteBuffer streamArray = ByteBuffer.allocateDirect(3);
            streamArray.put((byte) outEndpoint.getAddress());
            streamArray.put((byte) inEndpoint.getAddress());
            streamArray.put((byte) bulkOutEndpoint.getAddress());
            asyncTransfer.allocStreams(connection.getFileDescriptor(), 2, streamArray,
                    streamArray.position());
        }
        // The queue array's length is the highest endpoint number plus one, so any of the four
        // numbers can index it; for example, numbers 1 to 4 give five queues.
        final int maxEndpointNumber = Math.max(Math.max(bulkOutEndpoint.getEndpointNumber(), bulkInEndpoint.getEndpointNumber()),
                Math.max(inEndpoint.getEndpointNumber(), outEndpoint.getEndpointNumber()));
        endpointQueues = new ArrayDeque[maxEndpointNumber + 1];
        for(int q = 0; q < endpointQueues.length; q++) {
            endpointQueues[q] = new ArrayDeque();
        }
        return 0;
    }

    @Override
    public final boolean usesDirectBuffers() {
        return true;
    }

    @Override
    public final void transfer(ScsiCommand command, ByteBuffer[] buffers, int tries) throws CommandException {
        if(buffers.length == 1 && buffers[0].isDirect()) {
            transferCommand(command, buffers[0], tries);
        } else if(buffers.length == 0) {
            transferCommand(command, null, tries);
        } else {
            // Takes the cached buffer and nulls the field while it is in use; if transferCommand
            // throws, the buffer is not stored back and the next call allocates a new one. A new
            // buffer is 512 KiB when the data-in packet size is 1024, and 64 KiB otherwise.
            ByteBuffer combined = cachedBuffer;
            if(combined == null) {
                combined = ByteBuffer.allocateDirect(getInterfaceIndex() == 1024 ? 512 * 1024 : 64 * 1024);
            } else {
                cachedBuffer = null;
                combined.clear();
            }
            // The mark at 0 lets transferCommand rewind the incoming buffer before a retry.
            combined.mark();
            int remaining;
            // Flags 0 sends data out. The caller buffers are copied in, the combined buffer is
            // flipped and re-marked for retries, and the sources are rewound to their marks.
            if (command.getDefaultFlags() == 0) {
                for(ByteBuffer buffer:buffers) {
                    combined.put(buffer);
                }
                combined.flip();
                combined.mark();
                for(ByteBuffer buffer:buffers) {
                    buffer.reset();
                }
                transferCommand(command, combined, tries);
                // The position after the transfer is taken as the byte count sent, and each source
                // is advanced by its share in order. For example, two 512-byte buffers with 700
                // bytes sent move the first by 512 and the second by 188.
                remaining = combined.position();
                for (ByteBuffer buffer : buffers) {
                    int bytesToCopy = Math.min(buffer.remaining(), remaining);
                    buffer.position(buffer.position() + bytesToCopy);
                    remaining -= bytesToCopy;
                }
            } else {
                // For incoming data the limit caps the read at allocLength, which must not exceed
                // the buffer's capacity or limit throws.
                combined.limit(command.allocLength);
                transferCommand(command, combined, tries);
                // The received bytes are copied out in order, each caller buffer taking up to its
                // remaining space. For example, 700 bytes received into two 512-byte buffers fill
                // the first and put 188 in the second; once the bytes run out, later buffers get
                // nothing.
                remaining = combined.position();
                combined.clear();
                int startRead = combined.position();
                for (ByteBuffer buffer : buffers) {
                    int endRead = Math.min(remaining, startRead + buffer.remaining());
                    combined.limit(endRead);
                    buffer.put(combined);
                    startRead = combined.position();
                }
            }
            // The buffer goes back to the cache only after transferCommand returns normally.
            cachedBuffer = combined;
        }
    }


    @Override
    public final void onTransferError(Phase phase) {}

    /**
     * Makes up to maxRetries attempts and returns once a zero status arrives and the data is fully
     * moved, or the command is a BlockProcessor. A failed status or async error is retried and
     * thrown on the last attempt. An underrun on the last attempt, or maxRetries of zero or less,
     * ends in the TRANSFER-phase exception.
     */
    public final void transferCommand(ScsiCommand command, ByteBuffer data, int maxRetries) throws CommandException {
        final Phase phase = Phase.STATUS;
        int commandFlags = command.getDefaultFlags();
        byte streamId = 0;
        // streamId holds the data endpoint's address: the incoming endpoint for flags -128, the
        // outgoing one for flags 0, and 0 for any other flags, which skips the data step on the
        // two-step path.
        switch (commandFlags) {
            case -128:
                streamId = (byte) inEndpoint.getAddress();
                break;
            case 0:
                streamId = (byte) outEndpoint.getAddress();
                break;
        }
        command.resultCode = 1;
        // One slot per submitted buffer: request and response, plus data when present. The arrays
        // are allocated once and cleared after each failed attempt.
        int commandBufferCount = data == null ? 2 : 3;
        ByteBuffer endpointArray = ByteBuffer.allocateDirect(commandBufferCount);
        ByteBuffer streamIdArray = ByteBuffer.allocateDirect(commandBufferCount);
        final int fd = connection.getFileDescriptor();
        for(int retry = 0; retry < maxRetries; retry++) {
            // New request and response buffers are taken on every attempt.
            final ByteBuffer request = allocateBuffer(32);
            request.order(ByteOrder.BIG_ENDIAN);
            // Command IU with tag 1
            request.put(0, (byte) 1);
            request.putShort(2, (short) 1);
            // The blockLengths entry for the command's lun goes into bytes 8-15. The lun must be
            // below blockLengths.length, which is 1 until readStatus runs.
            final long blockLength = blockLengths[command.lun];
            if(blockLength != 0) {
                request.putLong(8, blockLength);
            }
            // The command block is copied from its start to its capacity at offset 16, so it may
            // be at most 16 bytes; a 16-byte block like ReadCapacity16Command's ends exactly at
            // byte 32.
            final ByteBuffer scsiCommand = command.buffer;
            scsiCommand.clear();
            request.position(16);
            request.put(scsiCommand);
            // Clearing leaves all 32 bytes pending, so any bytes remaining after the transfer mean
            // the send fell short.
            request.clear();
            final ByteBuffer response = allocateBuffer(256);

            try {
                // With streams, data, request and response go out in one submission. The request
                // uses stream 0, and the data and response use stream 1, matching the tag 1
                // written into the request.
                if (superSpeed) {
                    final ByteBuffer[] buffers = new ByteBuffer[commandBufferCount];
                    int bufferIndex = 0;
                    if (data != null ) {
                        buffers[bufferIndex] = data;
                        endpointArray.put(streamId);
                        streamIdArray.put((byte) 1);
                        bufferIndex++;
                    }
                    buffers[bufferIndex++] = request;
                    endpointArray.put(inEndpointAddress);
                    streamIdArray.put((byte) 0);
                    buffers[bufferIndex] = response;
                    endpointArray.put(outEndpointAddress);
                    streamIdArray.put((byte) 1);
                    asyncTransfer.bulkTransferAsync(fd, buffers, endpointArray, streamIdArray,
                            command.timeout);
                } else {
                    // Without streams, request and response are exchanged first with a fixed 500
                    // timeout; data, if any, moves only after the response reports it is ready.
                    final ByteBuffer[] buffers = new ByteBuffer[]{request, response};
                    endpointArray.put(inEndpointAddress);
                    endpointArray.put(outEndpointAddress);
                    asyncTransfer.bulkTransferAsync(fd, buffers, endpointArray, streamIdArray, 500);
                    // When a data endpoint is set, a 6 with flags -128 or a 7 with flags 0 starts
                    // the data step. A ready code that does not match the direction throws, and
                    // any other first byte falls through and is parsed as the final status.
                    if (streamId != 0) {
                        final byte header = response.get(0);
                        // 6: read ready IU, 7: write ready IU
                        if ((header == 6 && commandFlags == -128) ||
                                header == 7 && commandFlags == 0) {
                            // Next transfer
                            response.clear();
                            // The data step reuses response for the final status and pairs the
                            // data endpoint with the response endpoint.
                            endpointArray.clear();
                            endpointArray.put(streamId);
                            endpointArray.put(outEndpointAddress);
                            asyncTransfer.bulkTransferAsync(fd,
                                    new ByteBuffer[]{data, response},
                                    endpointArray, streamIdArray,
                                    command.timeout);


                        } else {
                            switch (header) {
                                case 6:
                                    throw new CommandException("Expected READ IU", command, Phase.SEND);
                                case 7:
                                    throw new CommandException("Expected WRITE IU", command, Phase.SEND);
                            }
                        }
                    }
                }

                // This CommandException is not caught below, so a short send or fewer than 4
                // response bytes leaves the method at once without retrying.
                if (request.hasRemaining() || response.position() < 4) {
                    throwCommandFailure(command, request, response);
                }

                // A type 4 or unknown reply also throws straight out; only a non-zero sense status
                // reaches the retry branch below.
                final CommandException error = parseSense(response, command);


                if (error == null) {
                    // We still need to validate if we received enough data, if needed
                    int bytesLeft = data != null ? data.remaining() : 0;
                    // Success needs no bytes left in data, but BlockProcessor commands such as
                    // ModeSenseCommand return even with bytes left.
                    if (bytesLeft == 0 || command instanceof BlockProcessor) {
                        return;
                    }
                    Logger.getLogger("Mass").log(Level.WARNING, "Retrying Command (" + command
                            + ") underrun To Transfer: " + command.allocLength + " Remaining: " + bytesLeft);
                } else {
                    // Each attempt but the last logs the sense error and loops; the last attempt
                    // throws it unchanged.
                    if (retry != maxRetries - 1) {
                        Logger.getLogger("Mass").log(Level.WARNING, "Retrying Command (" + command + ")", error);
                    } else {
                        throw error;
                    }
                }
            } catch (AsyncIoException exception) {
                // On the last attempt the async error becomes a CommandException tagged with the
                // STATUS phase held in phase.
                if (retry == maxRetries - 1) {
                    throw new CommandException(exception.getMessage(), command, phase);
                }
                // For code -4 with a positive status, the response is parsed only to log any
                // sense. Nothing is thrown here, so the loop still retries.
                if (exception.code == -4 && exception.status > 0) {
                    try {
                        final CommandException error = parseSense(response, command);
                        if(error != null) {
                            Logger.getLogger("Mass").log(Level.WARNING, "Command Failed", error);
                        }
                    } catch (CommandException parseError) {
                        Logger.getLogger("Mass").log(Level.WARNING, "Command Failed", parseError);
                    }
                }

                Logger.getLogger("Mass").log(Level.WARNING, "Retrying Command (" + command + ")", exception);
            }
            // Rewinds data to its mark before the next attempt; a buffer with no mark would make
            // reset throw InvalidMarkException.
            if(data != null) {
                data.reset();
            }
            endpointArray.clear();
            streamIdArray.clear();
        }
        String msg = "Command Failed (" + command + " too many retries";
        throw new CommandException(msg, command, Phase.TRANSFER);
    }

    @Override
    public final byte readStatus() throws CommandException {
        // Sends report luns through transfer with three tries, using the buffer in w_2's X field
        // as the reply.
        final ReportLunsCommand reportLunsCommand = new ReportLunsCommand();
        final androidx.emoji2.text.w_2 request = new androidx.emoji2.text.w_2(9, true);
        final ByteBuffer response = request.X;
        // sendCommand's mark-then-transfer, called here so only CommandException is thrown
        response.mark();
        transfer(reportLunsCommand, new ByteBuffer[]{response}, 3);
        // Example: a 24-byte response reporting a list length of 16 or more gives (24 - 8) / 8 = 2 entries.
        // LUN 0 always exists, and transferCommand indexes blockLengths[0], so at least one entry.
        final int lunCount = (int) Math.max(1, Math.min(response.duplicate().order(ByteOrder.BIG_ENDIAN).getInt(0) & 0xFFFFFFFFL,
                response.limit() - 8) / 8);
        // Each entry is the raw 8 bytes at 8 + 8 * i, read in response's byte order;
        // transferCommand later copies the entry for a command's lun into request bytes 8-15.
        long[] blockLengths = new long[lunCount];
        for(int i= 0; i < lunCount; i++) {
            long blockLength = response.getLong(8 + 8 * i);
            blockLengths[i] = blockLength;
        }
        // Replacing the whole array changes which lun values transferCommand can index.
        this.blockLengths = blockLengths;
        // Two identical leading entries are reported as a single lun
        if(blockLengths.length > 1 && blockLengths[0] == blockLengths[1]) {
            return 0;
        }
        // Otherwise the highest index is returned; for example, three entries give 2.
        return (byte) (blockLengths.length - 1);
    }

    @Override
    public final int getInterfaceIndex() {
        // Returns the data-in endpoint's max packet size; transfer treats a value of 1024 as the
        // signal to size its gather buffer at 512 KiB.
        return inEndpoint.getMaxPacketSize();
    }
}
