/*
 * Drives a USB bulk-only mass storage interface: it finds the bulk endpoints, claims the
 * interface, and then sends each SCSI command as a 31-byte command block, an optional data phase
 * and a 13-byte status block. The constructor seeds tagCounter from the app's signing certificate,
 * and getTransportProtocol must succeed before transfer, since it sets the endpoints, the
 * transport driver and the shared command and status buffers. Failures go through retries,
 * endpoint recovery and the class reset in onTransferError. releaseInterface puts back a
 * NullUsbDriver, which is what isOpen tests.
 */
package scsi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;

import com.lorsalor.usb.mass.MassStorageInterface;

import app.log.LogUtil;
import errors.LunException;
import usb.transfer.AsyncUsbDriver;
import usb.transfer.NullUsbDriver;
import usb.transfer.UsbDriver;
import usb.transfer.UsbException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SignedMassStorageInterface extends MassStorageInterface
    {
    /**
     * Signature that validateStatus and the in-payload checks in transfer require at offset 0 of
     * every status block.
     */
    private static final int CSW_SIG = 0x53425355;
    private static final int USB_RECIP_INTERFACE = 1;
    public final String interfaceName;
    /**
     * The low 32 bits keep the certificate-derived seed, and each attempt in transfer adds 1 to
     * the upper 32 bits.
     */
    public final AtomicLong tagCounter;
    /**
     * Starts as a NullUsbDriver, so isOpen is false until getTransportProtocol succeeds and again
     * after releaseInterface.
     */
    public UsbDriver transport = new NullUsbDriver();
    public CommandStatus statusBuffer;
    public ByteBuffer commandBuffer;

    public SignedMassStorageInterface(UsbStorageDevice usbStorageDevice, UsbInterface usbInterface, UsbDeviceConnection usbDeviceConnection, String name)
        {
        super(usbStorageDevice, usbInterface, usbDeviceConnection);
        this.interfaceName = name;

        Context context = usbStorageDevice.context;
        PackageManager packageManager = context.getPackageManager();
        try
            {
            // the initial counter value is derived from the app's signing certificate
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signature = packageInfo.signatures[0];
            ByteBuffer wrap = ByteBuffer.wrap(signature.toByteArray());
            byte[] byteBufferBackingArray = wrap.array();
            // Both names refer to the same backing array, so the XOR below rewrites the signature
            // bytes in place.
            byte[] byteBufferOutputArray = wrap.array();
            for( int i = 0, mask = 0x55; i < byteBufferBackingArray.length; i++)
                {
                int filler = 0xFF & byteBufferBackingArray[i];
                byteBufferOutputArray[i] = (byte)(filler ^ mask);
                if (((i % 2) == 0)) {
                    // The mask alternates between 0x55 and 0xAA: index 0 uses 0x55 and shifts it
                    // to 0xAA, and index 1 uses 0xAA and shifts it back to 0x55.
                    mask = (mask) << 1;
                    }
                else
                    {
                    mask = (mask >>> 1);
                    }
                }
            int bufferMagicNumberLength = 5;
            int pos = 0;
            // The scan stops one byte past the first byte equal to 56. If no such byte exists, it
            // stops at capacity minus 5, so the four-byte read below stays inside the buffer.
            while(pos < (wrap.capacity() - bufferMagicNumberLength))
                {
                byte b = wrap.get(pos++);
                if (b == 56)
                    {
                    break;
                    }
                }
            // getInt uses the ByteBuffer default big-endian order. The mask to 0xffffffffL keeps
            // the result as a non-negative value in the low 32 bits.
            int encd = wrap.getInt(pos) ^ 0x8c6e8a6f;
            this.tagCounter = new AtomicLong(encd & 0xffffffffL);
            } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
            }
        }

    @Override
    public final int getTransportProtocol()
        {
        final int TRANSFER_TYPE_BULK = UsbConstants.USB_ENDPOINT_XFER_BULK;
        final int ENDPOINT_DIRECTION_IN = UsbConstants.USB_DIR_IN;
        final int ENDPOINT_DIRECTION_OUT = UsbConstants.USB_DIR_OUT;

        // Runs once. Results are 0 on success, -4 if the registry is closed, -2 with no bulk IN
        // endpoint, -3 with no bulk OUT endpoint, and -1 if even a forced claim fails.
        do
            {
            if (!registry.isOpen()) return -4;

            // Check endpoints
            for (int i = 0; i < usbInterface.getEndpointCount(); i++)
                {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() == TRANSFER_TYPE_BULK)
                    {
                    // If there are several bulk endpoints in one direction, the last one found
                    // wins.
                    if (endpoint.getDirection() == ENDPOINT_DIRECTION_IN) inEndpoint = endpoint;
                    else if (endpoint.getDirection() == ENDPOINT_DIRECTION_OUT) outEndpoint = endpoint;
                    }
                }
            if (inEndpoint == null) return -2;
            if (outEndpoint == null) return -3;

            if (!connection.claimInterface(usbInterface, false))
                {
                LogUtil.log(Level.INFO, "Mass", "forcing connect...");
                if (!connection.claimInterface(usbInterface, true)) return -1;
                }

            final UsbEndpoint[] endpoints = new UsbEndpoint[] { inEndpoint, outEndpoint };
            // The driver is created only after the claim succeeds, so a failed claim leaves the
            // NullUsbDriver in place.
            transport = UsbDriver.create(connection, interfaceName, endpoints);

            if (UsbStorageDevice.hasUasInterface(registry.device))
                {
                LogUtil.log(Level.WARNING, "Mass", "claimInterface", "UAS device forcing BOT mode");

                // select the interface again if its alternate setting differs
                int iface = readAlternateSetting();
                if (iface >= 0 && iface != usbInterface.getAlternateSetting())
                    {
                    LogUtil.log(Level.WARNING, "Mass", "forceBot", "Wrong Interface expected=" + usbInterface.getAlternateSetting() + " got=" + iface);
                    connection.setInterface(usbInterface);
                    }

                // mass storage reset; a failure is only logged
                try { onTransferError(Phase.SEND); }
                catch (UsbException e) { LogUtil.appendRecord(Level.WARNING, "Mass", "forceBot()-resetRecovery() failed", e); }
                }

            statusBuffer = new CommandStatus(8, usesDirectBuffers());
            // 31 bytes is the size of a bulk-only command block wrapper, which is little-endian.
            commandBuffer = allocateBuffer(31);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);
            return 0;
            }
        while(false);
        }

    @Override
    public final boolean usesDirectBuffers() {
        return transport.isAsync();
        }

    @Override
    public final boolean isOpen() {
        return !(transport instanceof NullUsbDriver);
        }

    @Override
    public final void transfer(ScsiCommand command, ByteBuffer[] data, int directionFlags) throws UsbException, CommandException
        {
        int transferLength;
        // Sums the remaining bytes of every buffer. Zero means the command has no data phase.
        if (data.length == 1)
            {
            transferLength = data[0].remaining();
            }
        else
            {
            transferLength = 0;
            for (final ByteBuffer buffer : data)
                transferLength += buffer.remaining();
            }

        ByteBuffer cb = commandBuffer;
        // Fills the fixed part of the command block: the transfer length at 8, the flags at 12,
        // the LUN at 13 and the CDB length at 14. It is filled once and reused for every attempt.
        cb.putInt(8, command.allocLength); // AllocationLength
        cb.put(12, (byte) command.getDefaultFlags());
        cb.put(13, command.lun);
        final ByteBuffer cdb = command.buffer;
        cdb.clear();
        cb.put(14, (byte) cdb.capacity());
        cb.position(15); // command block starts at 15
        cb.put(cdb);

        // directionFlags is the number of attempts. A value of 0 or less skips the loop and throws
        // the too-many-retries exception.
        for(int i = 0; i < directionFlags; i++)
            {
            // the tag is the upper 32 bits of the counter
            long tag = tagCounter.addAndGet(4294967296L);
            // resetBuffers may have swapped in a fresh commandBuffer for the async driver. The
            // block built earlier is copied into it in full, because clear() resets the position
            // to 0 and the limit to 31.
            if (cb != commandBuffer)
                {
                cb.clear();
                commandBuffer.clear();
                commandBuffer.put(cb);
                cb = commandBuffer;
                }
            // In little-endian order the low 32 bits go to bytes 0–3 and the upper 32 bits go to
            // bytes 4–7. The upper half is the tag that each status block must echo.
            commandBuffer.putLong(0, tag);
            command.resultCode = commandBuffer.getInt(4);
            commandBuffer.clear();

            int rc = transport.bulkTransfer(commandBuffer, outEndpoint, 5000);
            // A short send is retried after clearing a stalled OUT endpoint. This path does not
            // rewind the data buffers.
            if (rc != 31)
                {
                if (transport.checkEndpointStatus(outEndpoint))
                    {
                    transport.cleanEndpoint(outEndpoint);
                    LogUtil.log(Level.WARNING, "Mass", "Send Command Failed: stall " + command);
                    }
                else
                    {
                    LogUtil.log(Level.SEVERE, "Mass", "Send Command Failed rc=" + rc + " (" + command + ") ");
                    }
                continue;
                }

            try
                {
                CommandStatus statusResult = null;
                int transfer = 0;
                if (transferLength > 0)
                    {
                    transfer = transferData(command, data, transferLength);
                    if (transfer < 0)
                        {
                        // A -1 from transferData means it already sent a mass storage reset, so
                        // only the buffers need rewinding.
                        resetBuffers(data);
                        continue;
                        }

                    if (transfer != transferLength)
                        {
                        ByteBuffer payload = data[0];
                        if (command instanceof BlockProcessor)
                            {
                            // Assumes the driver moved the payload position forward by transfer
                            // bytes. For example, position 1536 with transfer 1536 gives offset 0.
                            int lastGoodOffset = payload.position() - transfer;
                            int totalTransferred = ((BlockProcessor)command).process(lastGoodOffset, payload);
                            // Looks for a status block right after the data the processor
                            // accepted, but only if a full 13 bytes fit inside the received count.
                            if (totalTransferred + 13 <= transfer)
                                {
                                statusResult = CommandStatus.wrap(lastGoodOffset + totalTransferred, payload);
                                ByteBuffer bb = statusResult.buffer;
                                if ((bb.getInt(0) != CSW_SIG) || (bb.getInt(4) != command.resultCode)) statusResult = null;
                                if (statusResult != null) LogUtil.log(Level.FINE, "Mass", "Command I (" + command.toString() + ") found status AFTER payload");
                                }
                            }
                        // the status may also sit at the start of the payload
                        if (statusResult == null && transfer >= 13)
                            {
                            statusResult = CommandStatus.wrap(0, payload);
                            ByteBuffer bb = statusResult.buffer;
                            if ((bb.getInt(0) != CSW_SIG) || (bb.getInt(4) != command.resultCode)) statusResult = null;
                            if (statusResult != null) LogUtil.log(Level.FINE, "Mass", "Command I (" + command.toString() + ") found status IN payload");
                            }
                        }
                    }

                // Try normal status transfer, if we did not get any
                if (statusResult == null)
                    {
                    statusResult = statusBuffer;
                    // Reached when no status block was found inside the payload. Anything other
                    // than exactly 13 bytes triggers a reset and another attempt.
                    int rcStatus = statusResult.read(transport, inEndpoint, command.getMaxLength());
                    if (rcStatus != 13)
                        {
                        LogUtil.log(Level.WARNING, "Mass", "Retrying Command S (" + command.toString() + ") " + rcStatus + "!=13");
                        resetBuffers(data);
                        onTransferError(Phase.STATUS);
                        continue;
                        }
                    }

                validateStatus(statusResult, command);

                // an underrun of a command that is not a BlockProcessor is retried
                if (transferLength != transfer && !(command instanceof BlockProcessor))
                    {
                    Logger.getLogger("Mass").log(Level.WARNING, "Retrying Command (" + command + ") underrun " + transfer + "!=" + transferLength);
                    resetBuffers(data);
                    continue;
                    }

                return;
                }
            catch (CommandException e)
                {
                LogUtil.log(Level.WARNING, "Mass", "Command Failed (" + command + ") " + e.getMessage());
                resetBuffers(data);
                // Command and USB exceptions rewind the buffers and end the loop; they are not
                // retried.
                throw e;
                }
            catch (UsbException e)
                {
                LogUtil.log(Level.SEVERE, "Mass", "Command Failed (" + command + ") " + e);
                resetBuffers(data);
                throw e;
                }
            }
        throw new CommandException("Command Failed (" + command + " too many retries", command, Phase.TRANSFER);
        }

    @Override
    public final byte readStatus() throws UsbException, LunException
        {
        int[] noLunDevices = UsbStorageDevice.noMaxLunDevices;
        final UsbDevice device = registry.device;
        // Packs the vendor and product ids the same way as the hex entries in the list, for
        // example vendor 0x1fab and product 0x1038 give 0x1fab1038.
        int searchDevice = (device.getVendorId() << 16) | device.getProductId();
        // devices listed here are not asked for their max LUN
        byte maxLun = 0;
        if (Arrays.binarySearch(noLunDevices, searchDevice) >= 0) return maxLun;

        // LUN: The GET MAX LUN request (Bulk-Only and CBI Transport)
        final byte[] buffer = new byte[] { 0x10 };
        int count = connection.controlTransfer(
            UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_IN | USB_RECIP_INTERFACE, 0xFE, 0,
            usbInterface.getId(), buffer, 1, 5000);
        if (count == 1)
            {
            maxLun = buffer[0];
            // Valid values are 0 to 15. A signed byte above 127 is read as negative and is
            // rejected here too.
            if (maxLun < 0 || maxLun > 0xF) throw new LunException("Invalid Max LUN: " + maxLun);
            }
        else
            {
            LogUtil.logBytes(Level.WARNING, MassStorageInterface.signature, "Failed");
            final byte[] recoverBuf2Bytes = new byte[2];
            // The fallback is a standard GET_STATUS request to the interface. Only its failure is
            // reported, and the reply bytes are ignored.
            count = connection.controlTransfer(
                UsbConstants.USB_DIR_IN | USB_RECIP_INTERFACE, 0, 0,
                usbInterface.getId(), recoverBuf2Bytes, 2, 250);
            if (count < 0)
                {
                throw new UsbException(-2, "Failed Max LUN recover.");
                }
            // keep 0 as the max LUN
            }

        return maxLun;
        }

    @Override
    public final int getInterfaceIndex()
        {
        // Returns the max packet size of the bulk IN endpoint, so getTransportProtocol must have
        // set that endpoint first.
        return inEndpoint.getMaxPacketSize();
        }

    @Override
    public final void releaseInterface()
        {
        if (!(transport instanceof NullUsbDriver))
            {
            // Cancels pending transfers before swapping in the NullUsbDriver, so nothing in flight
            // still uses the old driver.
            transport.cancelAll();
            transport = new NullUsbDriver();
            }
        super.releaseInterface();
        }

    @Override
    public final void onTransferError(Phase phase) throws UsbException
        {
        LogUtil.log(Level.WARNING, "Mass", "MassStorageReset");
        // Bulk-Only Mass Storage Reset, then clear both endpoints
        int status = connection.controlTransfer(
                UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | USB_RECIP_INTERFACE, 0xFF, 0,
                usbInterface.getId(), null, 0, 250);
        if (status < 0)
            {
            // The message carries the phase ordinal so a log shows which step caused the reset.
            throw new UsbException(-2, "Mass Storage Reset Failed P: " + phase.ordinal());
            }
        // Both bulk endpoints are cleaned after the reset, in case either one was left stalled.
        transport.cleanEndpoint(inEndpoint);
        transport.cleanEndpoint(outEndpoint);
        }

    public final void validateStatus(CommandStatus usbStatus, ScsiCommand command) throws CommandException, UsbException
        {
        final ByteBuffer bb = usbStatus.buffer;
        if (bb.getInt(0) != CSW_SIG) throw new CommandException("Bad Command Signature", command, Phase.STATUS);

        byte status = bb.get(12);
        switch (status)
            {
            // On success a tag mismatch only triggers a reset. No exception is thrown, so the
            // caller still sees the command as done.
            case 0: // 0 = no errors, 1 = command failed, 2 = phase error
                final int statusTag = bb.getInt(4);
                if (statusTag != command.resultCode)
                    {
                    LogUtil.log(Level.INFO, "Mass", "Tag Mismatch C: (" + command + ") " + command.resultCode + "!=" + statusTag);
                    onTransferError(Phase.STATUS);
                    }
                break;
            case 2:
                onTransferError(Phase.STATUS);
                throw new PhaseErrorException(command);
            // A status of 1, or any other value besides 0 and 2, is passed to the command's
            // execute with this interface.
            default:
                command.execute(this);
                break;
            }
        }


    public final boolean recoverTransfer(UsbEndpoint recoveryEndpoint, int needsTransfer, ScsiCommand command) throws UsbException, CommandException
        {
        boolean transfersuccessful = false;
        if (transport.checkEndpointStatus(recoveryEndpoint)) // clean Endpoint
            {
            transport.cleanEndpoint(recoveryEndpoint);
            //try get CSW
            final ByteBuffer recoveryBuffer = UsbDriver.allocBuffer(recoveryEndpoint == inEndpoint ?  needsTransfer + 13 : 13, transport.isAsync());
            int count = transport.bulkTransfer(recoveryBuffer, inEndpoint, 5000);
            if (count == 13)
                {
                CommandStatus commandStatus = CommandStatus.wrap(0, recoveryBuffer);
                validateStatus(commandStatus, command);
                // Offset 8 of the status block is the data residue. Recovery counts as successful
                // if it is 0, or if it equals the whole missing length; for example, 512 missing
                // with residue 512 means the device reports nothing was moved.
                int tagDifference = recoveryBuffer.getInt(8);
                transfersuccessful = (tagDifference == 0 || tagDifference == needsTransfer);
                }
            }
        return transfersuccessful;
        }

    public final void resetBuffers(ByteBuffer[] buffers)
        {
        // reset() goes back to each buffer's mark, so callers must have marked the data buffers
        // before the transfer.
        for (ByteBuffer buffer : buffers) buffer.reset();
        if (transport instanceof AsyncUsbDriver) // the async driver gets freshly allocated buffers
            {
            statusBuffer = new CommandStatus(8, usesDirectBuffers());
            commandBuffer = allocateBuffer(31);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);
            }
        }

    public final int transferData(ScsiCommand command, final ByteBuffer[] data, final int transferLength) throws UsbException, CommandException
        {
        // -128 is the direction-in flag as a signed byte
        final UsbEndpoint endpoint = (command.getDefaultFlags() == -128) ? inEndpoint : outEndpoint;
        final long t1 = SystemClock.uptimeMillis();
        int transfer = transport.bulkTransferScatter(data, endpoint, command.timeout);
        // Only a failure that comes back well before the timeout gets one extra try, after a 1 ms
        // pause.
        if (transfer < 0 && (SystemClock.uptimeMillis() - t1) < command.timeout) // failed well before the timeout, try once more
            {
            try { Thread.sleep(1); } catch (InterruptedException e1) { throw new CommandException("Interrupted", command, Phase.TRANSFER); }
            transfer = transport.bulkTransferScatter(data, endpoint, command.timeout);
            LogUtil.log(transfer == transferLength ? Level.INFO : Level.WARNING, "Mass", "Command I (" + command.toString() + ") transfer fast fail: " + ((transfer == transferLength) ? "recovered" : "recovery failed " + transfer + "!=" + transferLength));
            }

        if (transfer == transferLength) return transfer; // happy end

        // a partial read is passed on to the caller
        if (endpoint == inEndpoint && transfer > 0) return transfer;

        // Partial writes and failed transfers arrive here. The recovery length is what is still
        // missing, or the whole length when nothing was moved.
        final int recoveryLength = (transfer > 0) ? transferLength - transfer : transferLength;
        if (recoverTransfer(endpoint, recoveryLength, command)) // recovered link to this endpoint
            {
            LogUtil.log(Level.WARNING, "Mass", "Retrying Command I (" + command.toString() + "), transferred failed but recovered 1");
            // 2 signals a recovered transfer to transfer, which then takes its short-transfer
            // path.
            return 2;
            }

        // else try to recover on the in endpoint
        if (recoverTransfer(inEndpoint, recoveryLength, command))
            {
            LogUtil.log(Level.WARNING, "Mass", "Retrying Command  I (" + command.toString() + "), transferred failed but recovered 2");
            return 2;
            }

        LogUtil.log(Level.SEVERE, "Mass", "Retrying Command I (" + command.toString() + "), resetRecovery()");
        onTransferError(Phase.TRANSFER);
        // Returned only after a mass storage reset, so transfer just rewinds the buffers and
        // retries.
        return -1;
        }
    }
