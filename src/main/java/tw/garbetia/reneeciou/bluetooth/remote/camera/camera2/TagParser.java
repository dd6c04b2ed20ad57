/*
 * Finds which known tag starts a byte array and returns its length, so a caller can split the tag
 * from the bytes after it.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

public class TagParser {
    public static class SizeParser {
        // Returns the length of the known tag at the start of data, or -1 if the tag is unknown.
        static int tagSize(byte[] data) {
            String tag;
            // Data must hold at least four bytes, or the String constructor throws
            // IndexOutOfBoundsException, even when the data starts with a three-letter tag. The
            // bytes are decoded with the platform default charset.
            if ((tag = new String(data, 0, 4)) != null) {
                switch (tag) {
                    case "afcs":
                    case "akdr":
                    case "akit":
                    case "akse":
                    case "aked":
                    case "asdr":
                    case "ctps":
                    case "dted":
                    case "nocd":
                    case "rdcl":
                    case "rdfd":
                    case "rdrs":
                    case "rdsp":
                    case "rdst":
                    case "rdps":
                    case "spcl":
                    case "spdg":
                    case "snap":
                    case "snpd":
                    case "spfd":
                    case "syer":
                    case "syst":
                    case "syed":
                    case "svps":
                    case "tmst":
                        return 4;
                }
            }
            // Three bytes are tried only when no four-letter tag matched. For example, data
            // starting "isoXYZ" fails every case on "isoX", then matches "iso" and returns 3.
            if ((tag = new String(data, 0, 3)) != null) {
                switch (tag) {
                    case "ads":
                    case "adv":
                    case "ael":
                    case "cev":
                    case "cms":
                    case "dsf":
                    case "fcd":
                    case "fcs":
                    case "flh":
                    case "fps":
                    case "gps":
                    case "iso":
                    case "psv":
                    case "rad":
                    case "saf":
                    case "smv":
                    case "tmc":
                    case "tmr":
                    case "vbr":
                    case "vds":
                    case "vsv":
                    case "wbv":
                    case "zom":
                    case "exp":
                        return 3;
                }
            }
            // Neither the first four nor the first three bytes form a known tag.
            return -1;
        }
    }
}
