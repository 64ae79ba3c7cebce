package usb.descriptor;

/**
 * A descriptor that can hold children. The parse loop keeps these on its stack, and each parsed
 * descriptor's accepts picks the nearest one to hang under.
 */
public interface Descriptor
{
}
