/*
 * Defines a checked exception that carries an integer error code and an optional cause, and builds
 * its message text from that code each time the message is read. getMessage maps each known code
 * to one of the static helpers below. Each helper fills an int table, runs every entry through a
 * fixed formula of additions, subtractions, XORs or 8-bit rotations, truncates the results to
 * bytes, and turns them into a String with the platform default charset. Two codes join a helper's
 * text with a number and a one-character suffix. Any code not listed gets a shared prefix followed
 * by the code itself. No message is handed to the Exception superclass. The helpers share no
 * state, so they can be called in any order and from any thread.
 */
package com.cyvevex.dsapp.client.exceptions;

/**
 * Both constructors rely on the implicit no-argument super(), so Throwable's own detail message
 * stays null. toString reaches getMessage through getLocalizedMessage, so it shows the text chosen
 * by the switch below.
 */
public class DSAPPException extends Exception {

    /**
     * Set once by either constructor; it is the only input getMessage uses to choose its text.
     */
    private final int errorCode;
    /**
     * Assigned only by the two-argument constructor and left null by the one-argument one;
     * getCause reads this field instead of the cause Throwable keeps.
     */
    private Throwable cause;

    public int getErrorCode() {
        return this.errorCode;
    }

    @Override
    public synchronized Throwable getCause() {
        return this.cause;
    }

    @Override
    public String getMessage() {
        // Codes -5737 through -5700 form one contiguous block with one helper per code, and -4528
        // to -4525 and -4501 have their own helpers. For example, new
        // DSAPPException(-5734).getMessage() runs decodeMinusFive. Nothing is cached, so every
        // call rebuilds the tables and allocates a new String.
        switch (this.errorCode) {
            case -4501:
                return decodeXorIndex14();
            case -5737:
                return decodeXorAddOffset165();
            case -5736:
                return decodeAddOffset61SubtractIndex();
            case -5735:
                return decodeXorIndex56();
            case -5734:
                return decodeMinusFive();
            case -5733:
                return decodeXorOffset25();
            case -5732:
                return decodeSubtractOffset187XorIndex();
            case -5731:
                return decodeSubtractOffset115();
            case -5730:
                return decodeRotateLeft5IndexOffset139();
            case -5729:
                return decodeXorAddIndex51();
            case -5728:
                return decodeXorOffset209();
            case -5727:
                return decodePlus357();
            case -5726:
                return decodeRotateLeft7Xor232();
            case -5725:
                return decodeXorIndexRotateLeft4();
            case -5724:
                return decodeXorAddXorAddChain();
            case -5723:
                return decodeSubtractOffset66DoubleRotate();
            case -5722:
                return decodeXorIndex42();
            case -5721:
                return decodeXorOffset93XorIndex();
            case -5720:
                return decodeXorSubtractOffset87();
            case -5719:
                return decodeXorIndexAddTripleIndex();
            case -5718:
                return decodeAddOffset247();
            case -5717:
                return decodeAddIndex67();
            case -5716:
                return decodeAddOffset125RotateLeft2();
            case -5715:
                return decodeAddOffset212();
            case -5714:
                return decodeRotateLeft4Offset221();
            case -5713:
                return decodeSubtractIndexOffset254Xor();
            case -5712:
                return decodeXorIndex57();
            case -5711:
                return decodeAddIndexOffset51();
            case -5710:
                return decodeSubtractXorIndex();
            case -5709:
                return decodeAddIndexLength52();
            case -5708:
                return decodeRotateLeft5();
            case -5707:
                return decodeAddOffset57RotateLeft7();
            case -5706:
                return decodeSubtractIndexOffset102();
            case -5705:
                return decodeSubtractIndex107();
            case -5704:
                return decodeSubtractIndex30();
            case -5703:
                return decodeSubtractOffset205();
            case -5702:
                return decodeXorIndexOffset();
            case -5701:
                return decodeAddIndexRotateLeft2();
            case -5700:
                return decodeAddOffset114();
            case -4528:
                return decodeAddIndexOffset84();
            case -4527:
                // StringBuilder.append(int) writes the number in decimal, so 0x200 appears in the
                // message as the three digits 512, between the helper's text and the one-character
                // suffix.
                return new StringBuilder()
                    .append(decodeSubtractOffset107DoubleIndex())
                    .append(0x200)
                    .append(decodeSingleChar46())
                    .toString();
            case -4526:
                // Same layout as the -4527 case, with a different prefix helper and the single
                // digit 4 placed before the shared suffix.
                return new StringBuilder()
                    .append(decodeAddIndexOffset83())
                    .append(4)
                    .append(decodeSingleChar46())
                    .toString();
            case -4525:
                return decodeXorIndex33();
            default:
                // String concatenation formats the int in decimal with its sign, so a code of 42
                // yields the prefix followed by 42, and a code of -1 yields the prefix followed by
                // -1.
                return decodeAddIndexOffset194() + this.errorCode;
        }
    }

    /**
     * The cause stays null, so getCause returns null for exceptions built this way.
     */
    public DSAPPException(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The cause is stored exactly as passed, null included, with no check and no call to
     * initCause.
     */
    public DSAPPException(int errorCode, Throwable cause) {
        this.errorCode = errorCode;
        this.cause = cause;
    }

    // Each helper below rebuilds a message string from an encoded int table.

    static String decodeAddIndexOffset194() {
        // The table, the result array and the loop bound are all 20; they must stay equal, or the
        // loop either leaves trailing zero bytes or throws ArrayIndexOutOfBoundsException.
        int[] d = new int[20];
        byte[] r = new byte[20];
        d[0] = 147;
        d[1] = 171;
        d[2] = 167;
        d[3] = 169;
        d[4] = 169;
        d[5] = 176;
        d[6] = 166;
        d[7] = 87;
        d[8] = 155;
        d[9] = 167;
        d[10] = 166;
        d[11] = 162;
        d[12] = 164;
        d[13] = 81;
        d[14] = 147;
        d[15] = 158;
        d[16] = 146;
        d[17] = 146;
        d[18] = 102;
        d[19] = 75;
        
        for (int i = 0; i < 20; i++) {
            // Adds 194 plus the position to each entry. The (byte) cast keeps only the low eight
            // bits, so a hypothetical entry 150 at position 10 gives 354, which wraps to 98.
            r[i] = (byte) (d[i] + 194 + i);
        }
        // new String(byte[]) decodes with the platform default charset, so any byte that ends up
        // above 127 after truncation depends on that charset. The same holds for every helper
        // below.
        return new String(r);
    }

    /**
     * Backs code -4501. It XORs each entry with its position, which undoes itself: an entry 100 at
     * position 3 gives 103, and XOR with 3 again returns 100.
     */
    static String decodeXorIndex14() {
        int[] d = {73, 111, 118, 102, 118, 107, 103, 107, 40, 108, 120, 121, 99, 127};
        byte[] r = new byte[14];
        
        for (int i = 0; i < 14; i++) {
            r[i] = (byte) (d[i] ^ i);
        }
        return new String(r);
    }

    /**
     * Backs code -4525. It uses the same position XOR as decodeXorIndex14, over 33 entries.
     */
    static String decodeXorIndex33() {
        int[] d = new int[33];
        byte[] r = new byte[33];
        d[0] = 83; d[1] = 105; d[2] = 99; d[3] = 113; d[4] = 97; d[5] = 97;
        d[6] = 38; d[7] = 99; d[8] = 105; d[9] = 125; d[10] = 107; d[11] = 43;
        d[12] = 96; d[13] = 104; d[14] = 96; d[15] = 104; d[16] = 100; d[17] = 121;
        d[18] = 50; d[19] = 125; d[20] = 97; d[21] = 121; d[22] = 122; d[23] = 55;
        d[24] = 119; d[25] = 107; d[26] = 58; d[27] = 126; d[28] = 113; d[29] = 109;
        d[30] = 106; d[31] = 102; d[32] = 14;
        
        for (int i = 0; i < 33; i++) {
            r[i] = (byte) (d[i] ^ i);
        }
        return new String(r);
    }

    /**
     * Supplies the text placed before the digit 4 in the -4526 message. After the position is
     * added some entries pass 255 and wrap; a hypothetical 250 at position 10 gives 260, which
     * becomes 4.
     */
    static String decodeAddIndexOffset83() {
        int[] d = new int[44];
        byte[] r = new byte[44];
        d[0] = 83; d[1] = 103; d[2] = 95; d[3] = 111; d[4] = 97; d[5] = 95;
        d[6] = 26; d[7] = 93; d[8] = 89; d[9] = 107; d[10] = 87; d[11] = 21;
        d[12] = 96; d[13] = 88; d[14] = 96; d[15] = 88; d[16] = 100; d[17] = 87;
        d[18] = 14; d[19] = 97; d[20] = 91; d[21] = 90; d[22] = 10; d[23] = 92;
        d[24] = 80; d[25] = 86; d[26] = 88; d[27] = 89; d[28] = 18; d[29] = 3;
        d[30] = 47; d[31] = 74; d[32] = 78; d[33] = 255; d[34] = 74; d[35] = 66;
        d[36] = 74; d[37] = 66; d[38] = 78; d[39] = 65; d[40] = 248; d[41] = 64;
        d[42] = 73; d[43] = 245;
        
        for (int i = 0; i < 44; i++) {
            // d[i] + i - i + i  => d[i] + i
            r[i] = (byte) (d[i] + i - i + i);
        }
        return new String(r);
    }

    /**
     * Supplies the text placed before 512 in the -4527 message. Entry 200 at position 20 gives 200
     * - 107 - 40 = 53, and a negative difference such as -3 is kept as the byte 0xFD.
     */
    static String decodeSubtractOffset107DoubleIndex() {
        int[] d = new int[43];
        byte[] r = new byte[43];
        d[0] = 190; d[1] = 213; d[2] = 208; d[3] = 227; d[4] = 216; d[5] = 217;
        d[6] = 151; d[7] = 221; d[8] = 220; d[9] = 241; d[10] = 224; d[11] = 161;
        d[12] = 239; d[13] = 234; d[14] = 245; d[15] = 240; d[16] = 255; d[17] = 245;
        d[18] = 175; d[19] = 5; d[20] = 2; d[21] = 4; d[22] = 183; d[23] = 5;
        d[24] = 10; d[25] = 11; d[26] = 6; d[27] = 207; d[28] = 195; d[29] = 242;
        d[30] = 8; d[31] = 33; d[32] = 203; d[33] = 25; d[34] = 20; d[35] = 31;
        d[36] = 26; d[37] = 41; d[38] = 31; d[39] = 217; d[40] = 36; d[41] = 48;
        d[42] = 223;
        
        for (int i = 0; i < 43; i++) {
            // d[i] - 107 - i - i = d[i] - 107 - 2*i
            r[i] = (byte) (d[i] - 107 - i - i);
        }
        return new String(r);
    }

    /**
     * The value is wrapped in an array only to be read straight back. The result is a one-byte
     * string that ends both the -4527 and -4526 messages.
     */
    static String decodeSingleChar46() {
        byte c = (byte) (new int[]{46})[0];
        byte[] r = new byte[1];
        r[0] = c;
        return new String(r);
    }

    /**
     * Backs code -4528. Unlike the other helpers, the result bytes equal the table entries.
     */
    static String decodeAddIndexOffset84() {
        int[] d = new int[33];
        byte[] r = new byte[33];
        d[0] = 84; d[1] = 104; d[2] = 101; d[3] = 32; d[4] = 99; d[5] = 104;
        d[6] = 101; d[7] = 99; d[8] = 107; d[9] = 115; d[10] = 117; d[11] = 109;
        d[12] = 32; d[13] = 99; d[14] = 97; d[15] = 110; d[16] = 110; d[17] = 111;
        d[18] = 116; d[19] = 32; d[20] = 98; d[21] = 101; d[22] = 32; d[23] = 118;
        d[24] = 97; d[25] = 108; d[26] = 105; d[27] = 100; d[28] = 97; d[29] = 116;
        d[30] = 101; d[31] = 100; d[32] = 46;
        
        for (int i = 0; i < 33; i++) {
            // d[i] + i - i = d[i]
            r[i] = (byte) (d[i] + i - i);
        }
        return new String(r);
    }

    /**
     * Backs code -5700. It adds the constant 114 and ignores the position; an entry 200 gives 314,
     * which the cast wraps to 58.
     */
    static String decodeAddOffset114() {
        int[] d = new int[65]; byte[] r = new byte[65];
        d[0] = 209; d[1] = 250; d[2] = 247; d[3] = 243; d[4] = 252; d[5] = 2;
        d[6] = 174; d[7] = 243; d[8] = 254; d[9] = 246; d[10] = 243; d[11] = 251;
        d[12] = 243; d[13] = 0; d[14] = 239; d[15] = 250; d[16] = 174; d[17] = 249;
        d[18] = 243; d[19] = 7; d[20] = 174; d[21] = 252; d[22] = 3; d[23] = 250;
        d[24] = 250; d[25] = 174; d[26] = 253; d[27] = 0; d[28] = 174; d[29] = 243;
        d[30] = 251; d[31] = 254; d[32] = 2; d[33] = 7; d[34] = 188; d[35] = 174;
        d[36] = 219; d[37] = 3; d[38] = 1; d[39] = 2; d[40] = 174; d[41] = 240;
        d[42] = 243; d[43] = 174; d[44] = 239; d[45] = 174; d[46] = 246; d[47] = 243;
        d[48] = 6; d[49] = 239; d[50] = 242; d[51] = 243; d[52] = 241; d[53] = 247;
        d[54] = 251; d[55] = 239; d[56] = 250; d[57] = 174; d[58] = 1; d[59] = 2;
        d[60] = 0; d[61] = 247; d[62] = 252; d[63] = 245; d[64] = 188;
        for (int i = 0; i < 65; i++) {
            r[i] = (byte) (d[i] + 114);
        }
        return new String(r);
    }

    /**
     * Backs code -5701. It adds the position first and then rotates the low byte of the sum left
     * by two bits.
     */
    static String decodeAddIndexRotateLeft2() {
        int[] d = new int[57]; byte[] r = new byte[57];
        d[0] = 208; d[1] = 26; d[2] = 88; d[3] = 86; d[4] = 151; d[5] = 24;
        d[6] = 2; d[7] = 82; d[8] = 20; d[9] = 17; d[10] = 79; d[11] = 80;
        d[12] = 77; d[13] = 143; d[14] = 74; d[15] = 12; d[16] = 248; d[17] = 201;
        d[18] = 71; d[19] = 75; d[20] = 244; d[21] = 8; d[22] = 197; d[23] = 196;
        d[24] = 240; d[25] = 2; d[26] = 193; d[27] = 128; d[28] = 189; d[29] = 110;
        d[30] = 234; d[31] = 244; d[32] = 58; d[33] = 58; d[34] = 56; d[35] = 250;
        d[36] = 53; d[37] = 244; d[38] = 226; d[39] = 246; d[40] = 179; d[41] = 223;
        d[42] = 35; d[43] = 33; d[44] = 96; d[45] = 219; d[46] = 170; d[47] = 235;
        d[48] = 40; d[49] = 107; d[50] = 38; d[51] = 165; d[52] = 233; d[53] = 36;
        d[54] = 102; d[55] = 165; d[56] = 83;
        for (int i = 0; i < 57; i++) {
            int v = d[i] + i;
            // v << 2 moves the low six bits up and (v & 0xff) >> 6 brings the top two bits of the
            // low byte down to the bottom. The final mask drops everything above bit 7, including
            // any bits of v above its low byte. For v = 129 (0x81), 516 | 2 = 518, masked to 6.
            r[i] = (byte) ((v << 2 | (v & 0xff) >> 6) & 0xff);
        }
        return new String(r);
    }

    /**
     * Backs code -5702. Because + binds tighter than ^, the sum is taken before the XOR: entry 20
     * at position 4 gives 24 ^ 0x5c (92) = 68.
     */
    static String decodeXorIndexOffset() {
        int[] d = new int[29]; byte[] r = new byte[29];
        d[0] = 31; d[1] = 47; d[2] = 51; d[3] = 54; d[4] = 46; d[5] = 35;
        d[6] = 118; d[7] = 50; d[8] = 36; d[9] = 43; d[10] = 47; d[11] = 38;
        d[12] = 45; d[13] = 33; d[14] = 47; d[15] = 33; d[16] = 108; d[17] = 38;
        d[18] = 39; d[19] = 18; d[20] = 104; d[21] = 32; d[22] = 28; d[23] = 19;
        d[24] = 37; d[25] = 23; d[26] = 27; d[27] = 29; d[28] = 86;
        for (int i = 0; i < 29; i++) {
            r[i] = (byte) (d[i] + i ^ 0x5c);
        }
        return new String(r);
    }

    /**
     * Backs code -5703. It subtracts 205 with no position term. An entry below 205 goes negative
     * and wraps, so a hypothetical 10 gives -195, which becomes 61.
     */
    static String decodeSubtractOffset205() {
        int[] d = new int[62]; byte[] r = new byte[62];
        d[0] = 16; d[1] = 57; d[2] = 54; d[3] = 50; d[4] = 59; d[5] = 65;
        d[6] = 237; d[7] = 50; d[8] = 61; d[9] = 53; d[10] = 50; d[11] = 58;
        d[12] = 50; d[13] = 63; d[14] = 46; d[15] = 57; d[16] = 237; d[17] = 56;
        d[18] = 50; d[19] = 70; d[20] = 237; d[21] = 54; d[22] = 59; d[23] = 48;
        d[24] = 60; d[25] = 63; d[26] = 63; d[27] = 50; d[28] = 48; d[29] = 65;
        d[30] = 237; d[31] = 51; d[32] = 60; d[33] = 63; d[34] = 58; d[35] = 46;
        d[36] = 65; d[37] = 251; d[38] = 237; d[39] = 22; d[40] = 65; d[41] = 237;
        d[42] = 58; d[43] = 66; d[44] = 64; d[45] = 65; d[46] = 237; d[47] = 47;
        d[48] = 50; d[49] = 237; d[50] = 53; d[51] = 50; d[52] = 69; d[53] = 46;
        d[54] = 49; d[55] = 50; d[56] = 48; d[57] = 54; d[58] = 58; d[59] = 46;
        d[60] = 57; d[61] = 251;
        for (int i = 0; i < 62; i++) {
            r[i] = (byte) (d[i] - 205);
        }
        return new String(r);
    }

    /**
     * Backs code -5704. Subtracting the position lets entries deeper in the table be larger than
     * the bytes they produce.
     */
    static String decodeSubtractIndex30() {
        int[] d = new int[30]; byte[] r = new byte[30];
        d[0] = 85; d[1] = 116; d[2] = 103; d[3] = 117; d[4] = 36; d[5] = 110;
        d[6] = 106; d[7] = 108; d[8] = 118; d[9] = 125; d[10] = 115; d[11] = 113;
        d[12] = 117; d[13] = 114; d[14] = 128; d[15] = 47; d[16] = 126; d[17] = 134;
        d[18] = 126; d[19] = 127; d[20] = 52; d[21] = 132; d[22] = 136; d[23] = 55;
        d[24] = 125; d[25] = 134; d[26] = 138; d[27] = 143; d[28] = 149; d[29] = 75;
        for (int i = 0; i < 30; i++) {
            r[i] = (byte) (d[i] - i);
        }
        return new String(r);
    }

    /**
     * Backs code -5705. Every entry has the constant 107 subtracted; the loop index only selects
     * the entry and plays no part in the arithmetic.
     */
    static String decodeSubtractIndex107() {
        int[] d = new int[78]; byte[] r = new byte[78];
        d[0] = 192; d[1] = 222; d[2] = 208; d[3] = 221; d[4] = 139; d[5] = 212;
        d[6] = 207; d[7] = 208; d[8] = 217; d[9] = 223; d[10] = 212; d[11] = 209;
        d[12] = 212; d[13] = 208; d[14] = 221; d[15] = 139; d[16] = 223; d[17] = 218;
        d[18] = 218; d[19] = 139; d[20] = 215; d[21] = 218; d[22] = 217; d[23] = 210;
        d[24] = 139; d[25] = 218; d[26] = 221; d[27] = 139; d[28] = 223; d[29] = 218;
        d[30] = 218; d[31] = 139; d[32] = 222; d[33] = 211; d[34] = 218; d[35] = 221;
        d[36] = 223; d[37] = 153; d[38] = 139; d[39] = 183; d[40] = 212; d[41] = 216;
        d[42] = 212; d[43] = 223; d[44] = 208; d[45] = 207; d[46] = 139; d[47] = 223;
        d[48] = 218; d[49] = 139; d[50] = 205; d[51] = 208; d[52] = 223; d[53] = 226;
        d[54] = 208; d[55] = 208; d[56] = 217; d[57] = 139; d[58] = 159; d[59] = 139;
        d[60] = 204; d[61] = 217; d[62] = 207; d[63] = 139; d[64] = 161; d[65] = 159;
        d[66] = 139; d[67] = 206; d[68] = 211; d[69] = 204; d[70] = 221; d[71] = 204;
        d[72] = 206; d[73] = 223; d[74] = 208; d[75] = 221; d[76] = 222; d[77] = 153;
        for (int i = 0; i < 78; i++) {
            r[i] = (byte) (d[i] - 107);
        }
        return new String(r);
    }

    /**
     * Backs code -5706. It subtracts both the position and 102: entry 200 at position 5 gives 200
     * - 5 - 102 = 93.
     */
    static String decodeSubtractIndexOffset102() {
        int[] d = new int[23]; byte[] r = new byte[23];
        d[0] = 182; d[1] = 200; d[2] = 219; d[3] = 220; d[4] = 225; d[5] = 218;
        d[6] = 222; d[7] = 209; d[8] = 142; d[9] = 221; d[10] = 229; d[11] = 221;
        d[12] = 222; d[13] = 147; d[14] = 227; d[15] = 231; d[16] = 150; d[17] = 220;
        d[18] = 229; d[19] = 233; d[20] = 238; d[21] = 244; d[22] = 170;
        for (int i = 0; i < 23; i++) {
            r[i] = (byte) (d[i] - i - 102);
        }
        return new String(r);
    }

    /**
     * Backs code -5707. It adds 57, then rotates the low byte left by seven, which is the same as
     * rotating right by one. For v = 3, (3 << 7) | (3 >> 1) = 385, masked to 129.
     */
    static String decodeAddOffset57RotateLeft7() {
        int[] d = new int[71]; byte[] r = new byte[71];
        d[0] = 103; d[1] = 137; d[2] = 173; d[3] = 173; d[4] = 181; d[5] = 165;
        d[6] = 171; d[7] = 143; d[8] = 7; d[9] = 175; d[10] = 165; d[11] = 165;
        d[12] = 7; d[13] = 159; d[14] = 165; d[15] = 163; d[16] = 149; d[17] = 7;
        d[18] = 165; d[19] = 171; d[20] = 7; d[21] = 175; d[22] = 165; d[23] = 165;
        d[24] = 7; d[25] = 173; d[26] = 151; d[27] = 165; d[28] = 171; d[29] = 175;
        d[30] = 35; d[31] = 7; d[32] = 95; d[33] = 153; d[34] = 161; d[35] = 153;
        d[36] = 175; d[37] = 145; d[38] = 143; d[39] = 7; d[40] = 175; d[41] = 165;
        d[42] = 7; d[43] = 139; d[44] = 145; d[45] = 175; d[46] = 181; d[47] = 145;
        d[48] = 145; d[49] = 163; d[50] = 7; d[51] = 55; d[52] = 7; d[53] = 137;
        d[54] = 163; d[55] = 143; d[56] = 7; d[57] = 51; d[58] = 47; d[59] = 7;
        d[60] = 141; d[61] = 151; d[62] = 137; d[63] = 171; d[64] = 137; d[65] = 141;
        d[66] = 175; d[67] = 145; d[68] = 171; d[69] = 173; d[70] = 35;
        for (int i = 0; i < 71; i++) {
            int v = d[i] + 57;
            r[i] = (byte) ((v << 7 | (v & 0xff) >> 1) & 0xff);
        }
        return new String(r);
    }

    /**
     * Backs code -5708. Each entry's low byte is rotated left by five bits, so v = 1 gives 32.
     */
    static String decodeRotateLeft5() {
        int[] d = {154, 11, 99, 163, 1, 115, 171, 99, 99, 1, 123, 147, 1, 43, 107, 131, 163, 203, 113};
        byte[] r = new byte[19];
        for (int i = 0; i < 19; i++) {
            int v = d[i];
            // The trailing - i + i cancels out, so the position has no effect on the result.
            r[i] = (byte) (((v << 5 | (v & 0xff) >> 3) & 0xff) - i + i);
        }
        return new String(r);
    }

    /**
     * Backs code -5709. It adds the position to each of the 52 entries, with wraparound left to
     * the byte cast.
     */
    static String decodeAddIndexLength52() {
        int[] d = new int[52]; byte[] r = new byte[52];
        d[0] = 83; d[1] = 96; d[2] = 106; d[3] = 113; d[4] = 28; d[5] = 100;
        d[6] = 104; d[7] = 92; d[8] = 103; d[9] = 105; d[10] = 104; d[11] = 90;
        d[12] = 87; d[13] = 103; d[14] = 18; d[15] = 93; d[16] = 85; d[17] = 93;
        d[18] = 85; d[19] = 97; d[20] = 84; d[21] = 25; d[22] = 10; d[23] = 53;
        d[24] = 77; d[25] = 85; d[26] = 77; d[27] = 89; d[28] = 76; d[29] = 3;
        d[30] = 79; d[31] = 86; d[32] = 83; d[33] = 83; d[34] = 254; d[35] = 63;
        d[36] = 65; d[37] = 251; d[38] = 13; d[39] = 11; d[40] = 248; d[41] = 58;
        d[42] = 62; d[43] = 54; d[44] = 70; d[45] = 52; d[46] = 53; d[47] = 69;
        d[48] = 53; d[49] = 65; d[50] = 65; d[51] = 251;
        for (int i = 0; i < 52; i++) {
            r[i] = (byte) (d[i] + i);
        }
        return new String(r);
    }

    /**
     * Backs code -5710. This is (d - i) ^ i because - binds tighter than ^: entry 50 at position 6
     * gives 44 ^ 6 = 42.
     */
    static String decodeSubtractXorIndex() {
        int[] d = new int[46]; byte[] r = new byte[46];
        d[0] = 83; d[1] = 97; d[2] = 112; d[3] = 122; d[4] = 40; d[5] = 113;
        d[6] = 110; d[7] = 107; d[8] = 111; d[9] = 132; d[10] = 130; d[11] = 121;
        d[12] = 123; d[13] = 134; d[14] = 60; d[15] = 120; d[16] = 143; d[17] = 116;
        d[18] = 145; d[19] = 133; d[20] = 116; d[21] = 80; d[22] = 76; d[23] = 117;
        d[24] = 132; d[25] = 82; d[26] = 145; d[27] = 137; d[28] = 139; d[29] = 134;
        d[30] = 92; d[31] = 156; d[32] = 101; d[33] = 34; d[34] = 108; d[35] = 105;
        d[36] = 128; d[37] = 105; d[38] = 104; d[39] = 105; d[40] = 115; d[41] = 105;
        d[42] = 113; d[43] = 117; d[44] = 108; d[45] = 48;
        for (int i = 0; i < 46; i++) {
            r[i] = (byte) (d[i] - i ^ i);
        }
        return new String(r);
    }

    /**
     * Backs code -5711. It adds the position and subtracts 51: entry 100 at position 4 gives 53.
     */
    static String decodeAddIndexOffset51() {
        int[] d = new int[35]; byte[] r = new byte[35];
        d[0] = 134; d[1] = 151; d[2] = 163; d[3] = 166; d[4] = 148; d[5] = 160;
        d[6] = 77; d[7] = 145; d[8] = 155; d[9] = 146; d[10] = 142; d[11] = 149;
        d[12] = 140; d[13] = 152; d[14] = 134; d[15] = 144; d[16] = 67; d[17] = 141;
        d[18] = 134; d[19] = 153; d[20] = 63; d[21] = 140; d[22] = 146; d[23] = 136;
        d[24] = 135; d[25] = 58; d[26] = 136; d[27] = 138; d[28] = 55; d[29] = 123;
        d[30] = 130; d[31] = 132; d[32] = 135; d[33] = 139; d[34] = 63;
        for (int i = 0; i < 35; i++) {
            r[i] = (byte) (d[i] + i - 51);
        }
        return new String(r);
    }

    /**
     * Backs code -5712. It uses the same position XOR as decodeXorIndex14, over 57 entries.
     */
    static String decodeXorIndex57() {
        int[] d = new int[57]; byte[] r = new byte[57];
        d[0] = 83; d[1] = 100; d[2] = 112; d[3] = 117; d[4] = 97; d[5] = 119;
        d[6] = 38; d[7] = 98; d[8] = 120; d[9] = 97; d[10] = 111; d[11] = 102;
        d[12] = 105; d[13] = 127; d[14] = 111; d[15] = 99; d[16] = 48; d[17] = 122;
        d[18] = 119; d[19] = 106; d[20] = 52; d[21] = 97; d[22] = 121; d[23] = 120;
        d[24] = 56; d[25] = 117; d[26] = 117; d[27] = 117; d[28] = 123; d[29] = 51;
        d[30] = 62; d[31] = 83; d[32] = 73; d[33] = 76; d[34] = 75; d[35] = 87;
        d[36] = 65; d[37] = 65; d[38] = 6; d[39] = 83; d[40] = 71; d[41] = 9;
        d[42] = 31; d[43] = 26; d[44] = 30; d[45] = 13; d[46] = 77; d[47] = 71;
        d[48] = 81; d[49] = 67; d[50] = 83; d[51] = 80; d[52] = 64; d[53] = 80;
        d[54] = 68; d[55] = 68; d[56] = 22;
        for (int i = 0; i < 57; i++) {
            r[i] = (byte) (d[i] ^ i);
        }
        return new String(r);
    }

    /**
     * Backs code -5713. The -85 and +254 combine to +169, and the XOR applies to the whole sum.
     * Entry 100 at position 9 gives 260, XOR 0x2f (47) gives 299, and the cast wraps that to 43.
     */
    static String decodeSubtractIndexOffset254Xor() {
        int[] d = new int[29]; byte[] r = new byte[29];
        d[0] = 211; d[1] = 162; d[2] = 182; d[3] = 179; d[4] = 165; d[5] = 185;
        d[6] = 108; d[7] = 168; d[8] = 190; d[9] = 167; d[10] = 171; d[11] = 164;
        d[12] = 173; d[13] = 193; d[14] = 179; d[15] = 169; d[16] = 118; d[17] = 172;
        d[18] = 179; d[19] = 192; d[20] = 122; d[21] = 178; d[22] = 174; d[23] = 199;
        d[24] = 189; d[25] = 179; d[26] = 183; d[27] = 189; d[28] = 116;
        for (int i = 0; i < 29; i++) {
            r[i] = (byte) (d[i] - 85 - i + 254 ^ 0x2f);
        }
        return new String(r);
    }

    /**
     * Backs code -5714. Rotating the low byte by four swaps its two nibbles before 221 is added:
     * 0x12 becomes 0x21 (33), plus 221 is 254, stored as the byte -2.
     */
    static String decodeRotateLeft4Offset221() {
        int[] d = new int[62]; byte[] r = new byte[62];
        d[0] = 103; d[1] = 136; d[2] = 89; d[3] = 153; d[4] = 136; d[5] = 89;
        d[6] = 52; d[7] = 136; d[8] = 57; d[9] = 184; d[10] = 136; d[11] = 9;
        d[12] = 136; d[13] = 89; d[14] = 72; d[15] = 248; d[16] = 52; d[17] = 232;
        d[18] = 136; d[19] = 201; d[20] = 52; d[21] = 200; d[22] = 25; d[23] = 104;
        d[24] = 41; d[25] = 89; d[26] = 89; d[27] = 136; d[28] = 104; d[29] = 121;
        d[30] = 52; d[31] = 152; d[32] = 41; d[33] = 89; d[34] = 9; d[35] = 72;
        d[36] = 121; d[37] = 21; d[38] = 52; d[39] = 198; d[40] = 121; d[41] = 52;
        d[42] = 9; d[43] = 137; d[44] = 105; d[45] = 121; d[46] = 52; d[47] = 88;
        d[48] = 136; d[49] = 52; d[50] = 184; d[51] = 136; d[52] = 185; d[53] = 72;
        d[54] = 120; d[55] = 136; d[56] = 104; d[57] = 200; d[58] = 9; d[59] = 72;
        d[60] = 248; d[61] = 21;
        for (int i = 0; i < 62; i++) {
            int v = d[i];
            r[i] = (byte) (((v << 4 | (v & 0xff) >> 4) & 0xff) + 221);
        }
        return new String(r);
    }

    /**
     * Backs code -5715. After truncation, adding 212 is the same as subtracting 44, so a
     * hypothetical 150 gives 362, which wraps to 106.
     */
    static String decodeAddOffset212() {
        int[] d = new int[33]; byte[] r = new byte[33];
        d[0] = 111; d[1] = 152; d[2] = 149; d[3] = 145; d[4] = 154; d[5] = 160;
        d[6] = 76; d[7] = 156; d[8] = 158; d[9] = 149; d[10] = 162; d[11] = 141;
        d[12] = 160; d[13] = 145; d[14] = 76; d[15] = 151; d[16] = 145; d[17] = 165;
        d[18] = 76; d[19] = 154; d[20] = 161; d[21] = 152; d[22] = 152; d[23] = 76;
        d[24] = 155; d[25] = 158; d[26] = 76; d[27] = 145; d[28] = 153; d[29] = 156;
        d[30] = 160; d[31] = 165; d[32] = 90;
        for (int i = 0; i < 33; i++) {
            r[i] = (byte) (d[i] + 212);
        }
        return new String(r);
    }

    /**
     * Backs code -5716. It adds 125, then applies the same two-bit left rotation as
     * decodeAddIndexRotateLeft2, with a constant in place of the position.
     */
    static String decodeAddOffset125RotateLeft2() {
        int[] d = new int[55]; byte[] r = new byte[55];
        d[0] = 83; d[1] = 158; d[2] = 221; d[3] = 220; d[4] = 30; d[5] = 160;
        d[6] = 139; d[7] = 159; d[8] = 31; d[9] = 221; d[10] = 32; d[11] = 219;
        d[12] = 160; d[13] = 220; d[14] = 139; d[15] = 93; d[16] = 220; d[17] = 225;
        d[18] = 139; d[19] = 160; d[20] = 94; d[21] = 94; d[22] = 139; d[23] = 158;
        d[24] = 94; d[25] = 30; d[26] = 92; d[27] = 14; d[28] = 139; d[29] = 150;
        d[30] = 221; d[31] = 222; d[32] = 221; d[33] = 160; d[34] = 220; d[35] = 156;
        d[36] = 139; d[37] = 160; d[38] = 94; d[39] = 139; d[40] = 208; d[41] = 207;
        d[42] = 15; d[43] = 139; d[44] = 91; d[45] = 157; d[46] = 219; d[47] = 31;
        d[48] = 219; d[49] = 91; d[50] = 160; d[51] = 220; d[52] = 31; d[53] = 95;
        d[54] = 14;
        for (int i = 0; i < 55; i++) {
            int v = d[i] + 125;
            r[i] = (byte) ((v << 2 | (v & 0xff) >> 6) & 0xff);
        }
        return new String(r);
    }

    /**
     * Backs code -5717. It adds the position to each of the 67 entries.
     */
    static String decodeAddIndex67() {
        int[] d = new int[67]; byte[] r = new byte[67];
        d[0] = 67; d[1] = 107; d[2] = 103; d[3] = 98; d[4] = 106; d[5] = 111;
        d[6] = 26; d[7] = 105; d[8] = 106; d[9] = 96; d[10] = 108; d[11] = 86;
        d[12] = 104; d[13] = 88; d[14] = 18; d[15] = 92; d[16] = 85; d[17] = 104;
        d[18] = 14; d[19] = 86; d[20] = 90; d[21] = 97; d[22] = 75; d[23] = 85;
        d[24] = 81; d[25] = 75; d[26] = 20; d[27] = 5; d[28] = 45; d[29] = 87;
        d[30] = 2; d[31] = 69; d[32] = 79; d[33] = 68; d[34] = 81; d[35] = 253;
        d[36] = 74; d[37] = 74; d[38] = 78; d[39] = 249; d[40] = 69; d[41] = 56;
        d[42] = 74; d[43] = 56; d[44] = 60; d[45] = 243; d[46] = 53; d[47] = 61;
        d[48] = 57; d[49] = 52; d[50] = 60; d[51] = 65; d[52] = 236; d[53] = 48;
        d[54] = 58; d[55] = 49; d[56] = 45; d[57] = 52; d[58] = 43; d[59] = 55;
        d[60] = 37; d[61] = 47; d[62] = 226; d[63] = 44; d[64] = 37; d[65] = 56;
        d[66] = 236;
        for (int i = 0; i < 67; i++) {
            r[i] = (byte) (d[i] + i);
        }
        return new String(r);
    }

    /**
     * Backs code -5718. Adding 247 equals subtracting 9 once truncated: a hypothetical 120 gives
     * 367, which wraps to 111.
     */
    static String decodeAddOffset247() {
        int[] d = new int[60]; byte[] r = new byte[60];
        d[0] = 76; d[1] = 117; d[2] = 114; d[3] = 110; d[4] = 119; d[5] = 125;
        d[6] = 41; d[7] = 121; d[8] = 123; d[9] = 114; d[10] = 127; d[11] = 106;
        d[12] = 125; d[13] = 110; d[14] = 41; d[15] = 116; d[16] = 110; d[17] = 130;
        d[18] = 41; d[19] = 114; d[20] = 119; d[21] = 108; d[22] = 120; d[23] = 123;
        d[24] = 123; d[25] = 110; d[26] = 108; d[27] = 125; d[28] = 41; d[29] = 111;
        d[30] = 120; d[31] = 123; d[32] = 118; d[33] = 106; d[34] = 125; d[35] = 55;
        d[36] = 41; d[37] = 82; d[38] = 125; d[39] = 41; d[40] = 118; d[41] = 126;
        d[42] = 124; d[43] = 125; d[44] = 41; d[45] = 107; d[46] = 110; d[47] = 41;
        d[48] = 113; d[49] = 110; d[50] = 129; d[51] = 106; d[52] = 109; d[53] = 110;
        d[54] = 108; d[55] = 114; d[56] = 118; d[57] = 106; d[58] = 117; d[59] = 55;
        for (int i = 0; i < 60; i++) {
            r[i] = (byte) (d[i] + 247);
        }
        return new String(r);
    }

    /**
     * Backs code -5719. It XORs with the position and then adds three times the position: entry 10
     * at position 2 gives 8 + 6 = 14.
     */
    static String decodeXorIndexAddTripleIndex() {
        int[] d = new int[26]; byte[] r = new byte[26];
        d[0] = 83; d[1] = 99; d[2] = 111; d[3] = 105; d[4] = 89; d[5] = 101;
        d[6] = 90; d[7] = 12; d[8] = 91; d[9] = 67; d[10] = 81; d[11] = 244;
        d[12] = 70; d[13] = 67; d[14] = 76; d[15] = 48; d[16] = 224; d[17] = 45;
        d[18] = 46; d[19] = 244; d[20] = 61; d[21] = 59; d[22] = 56; d[23] = 56;
        d[24] = 41; d[25] = 250;
        for (int i = 0; i < 26; i++) {
            r[i] = (byte) ((d[i] ^ i) + i + i + i);
        }
        return new String(r);
    }

    /**
     * Backs code -5720. It XORs with the position, subtracts 87, XORs with the position again and
     * finally subtracts it. Entry 200 at position 1 gives 201, 114, 115, and then 114.
     */
    static String decodeXorSubtractOffset87() {
        int[] d = new int[59]; byte[] r = new byte[59];
        d[0] = 170; d[1] = 191; d[2] = 204; d[3] = 207; d[4] = 196; d[5] = 205;
        d[6] = 207; d[7] = 112; d[8] = 218; d[9] = 183; d[10] = 234; d[11] = 124;
        d[12] = 220; d[13] = 192; d[14] = 216; d[15] = 199; d[16] = 249; d[17] = 248;
        d[18] = 174; d[19] = 175; d[20] = 231; d[21] = 98; d[22] = 253; d[23] = 213;
        d[24] = 237; d[25] = 233; d[26] = 241; d[27] = 244; d[28] = 177; d[29] = 106;
        d[30] = 213; d[31] = 237; d[32] = 37; d[33] = 33; d[34] = 41; d[35] = 220;
        d[36] = 147; d[37] = 43; d[38] = 50; d[39] = 51; d[40] = 35; d[41] = 158;
        d[42] = 215; d[43] = 57; d[44] = 155; d[45] = 136; d[46] = 141; d[47] = 152;
        d[48] = 202; d[49] = 206; d[50] = 202; d[51] = 222; d[52] = 204; d[53] = 49;
        d[54] = 197; d[55] = 53; d[56] = 209; d[57] = 213; d[58] = 147;
        for (int i = 0; i < 59; i++) {
            r[i] = (byte) (((d[i] ^ i) - 87 ^ i) - i);
        }
        return new String(r);
    }

    /**
     * Backs code -5721. The + i - i pair cancels, leaving (d ^ 0x5d) ^ i: entry 10 at position 3
     * gives 87 ^ 3 = 84.
     */
    static String decodeXorOffset93XorIndex() {
        int[] d = new int[53]; byte[] r = new byte[53];
        d[0] = 14; d[1] = 57; d[2] = 44; d[3] = 45; d[4] = 48; d[5] = 55;
        d[6] = 53; d[7] = 122; d[8] = 62; d[9] = 49; d[10] = 46; d[11] = 118;
        d[12] = 56; d[13] = 62; d[14] = 48; d[15] = 61; d[16] = 63; d[17] = 62;
        d[18] = 42; d[19] = 45; d[20] = 61; d[21] = 104; d[22] = 45; d[23] = 37;
        d[24] = 55; d[25] = 41; d[26] = 38; d[27] = 50; d[28] = 111; d[29] = 96;
        d[30] = 10; d[31] = 54; d[32] = 93; d[33] = 17; d[34] = 10; d[35] = 13;
        d[36] = 13; d[37] = 88; d[38] = 25; d[39] = 31; d[40] = 85; d[41] = 28;
        d[42] = 18; d[43] = 14; d[44] = 16; d[45] = 20; d[46] = 22; d[47] = 17;
        d[48] = 4; d[49] = 1; d[50] = 14; d[51] = 2; d[52] = 71;
        for (int i = 0; i < 53; i++) {
            r[i] = (byte) ((d[i] ^ 0x5d) + i - i ^ i);
        }
        return new String(r);
    }

    /**
     * Backs code -5722. It uses the same position XOR as decodeXorIndex14, over 42 entries.
     */
    static String decodeXorIndex42() {
        int[] d = new int[42]; byte[] r = new byte[42];
        d[0] = 67; d[1] = 109; d[2] = 107; d[3] = 102; d[4] = 106; d[5] = 113;
        d[6] = 38; d[7] = 113; d[8] = 109; d[9] = 123; d[10] = 99; d[11] = 109;
        d[12] = 101; d[13] = 110; d[14] = 111; d[15] = 123; d[16] = 121; d[17] = 126;
        d[18] = 124; d[19] = 51; d[20] = 121; d[21] = 112; d[22] = 101; d[23] = 100;
        d[24] = 121; d[25] = 126; d[26] = 127; d[27] = 59; d[28] = 114; d[29] = 104;
        d[30] = 114; d[31] = 115; d[32] = 0; d[33] = 78; d[34] = 80; d[35] = 3;
        d[36] = 65; d[37] = 72; d[38] = 86; d[39] = 83; d[40] = 81; d[41] = 7;
        for (int i = 0; i < 42; i++) {
            r[i] = (byte) (d[i] ^ i);
        }
        return new String(r);
    }

    /**
     * Backs code -5723 with three dependent steps: subtract 66, swap nibbles and add the position,
     * then rotate the low byte left by five. Entry 84 at position 0 gives 18 (0x12), then 0x21
     * (33), then 36. Reordering the steps changes every byte.
     */
    static String decodeSubtractOffset66DoubleRotate() {
        int[] d = new int[75]; byte[] r = new byte[75];
        d[0] = 227; d[1] = 104; d[2] = 214; d[3] = 196; d[4] = 56; d[5] = 43;
        d[6] = 1; d[7] = 12; d[8] = 116; d[9] = 234; d[10] = 86; d[11] = 196;
        d[12] = 53; d[13] = 34; d[14] = 33; d[15] = 139; d[16] = 245; d[17] = 232;
        d[18] = 88; d[19] = 48; d[20] = 183; d[21] = 163; d[22] = 154; d[23] = 138;
        d[24] = 129; d[25] = 100; d[26] = 83; d[27] = 176; d[28] = 52; d[29] = 167;
        d[30] = 33; d[31] = 7; d[32] = 121; d[33] = 105; d[34] = 210; d[35] = 209;
        d[36] = 57; d[37] = 15; d[38] = 21; d[39] = 130; d[40] = 246; d[41] = 99;
        d[42] = 217; d[43] = 195; d[44] = 150; d[45] = 143; d[46] = 133; d[47] = 17;
        d[48] = 118; d[49] = 226; d[50] = 89; d[51] = 67; d[52] = 30; d[53] = 165;
        d[54] = 153; d[55] = 136; d[56] = 248; d[57] = 206; d[58] = 223; d[59] = 81;
        d[60] = 158; d[61] = 137; d[62] = 120; d[63] = 110; d[64] = 255; d[65] = 98;
        d[66] = 222; d[67] = 71; d[68] = 190; d[69] = 175; d[70] = 23; d[71] = 144;
        d[72] = 246; d[73] = 103; d[74] = 180;
        for (int i = 0; i < 75; i++) {
            int v = d[i] - 66;
            int v2 = ((v << 4 | (v & 0xff) >> 4) & 0xff) + i;
            r[i] = (byte) ((v2 << 5 | (v2 & 0xff) >> 3) & 0xff);
        }
        return new String(r);
    }

    /**
     * Backs code -5724. The position is not used; operator precedence groups this as (((d ^ 0x7e)
     * + 61) ^ 0x61) + 141. Entry 0 gives 126, 187, 218, and then 359, which wraps to 103.
     */
    static String decodeXorAddXorAddChain() {
        int[] d = new int[69]; byte[] r = new byte[69];
        d[0] = 228; d[1] = 255; d[2] = 254; d[3] = 2; d[4] = 61; d[5] = 55;
        d[6] = 203; d[7] = 53; d[8] = 2; d[9] = 57; d[10] = 254; d[11] = 5;
        d[12] = 254; d[13] = 4; d[14] = 6; d[15] = 55; d[16] = 254; d[17] = 56;
        d[18] = 61; d[19] = 203; d[20] = 58; d[21] = 2; d[22] = 52; d[23] = 52;
        d[24] = 6; d[25] = 0; d[26] = 2; d[27] = 203; d[28] = 254; d[29] = 61;
        d[30] = 4; d[31] = 56; d[32] = 57; d[33] = 57; d[34] = 2; d[35] = 4;
        d[36] = 55; d[37] = 203; d[38] = 5; d[39] = 56; d[40] = 57; d[41] = 58;
        d[42] = 6; d[43] = 55; d[44] = 253; d[45] = 203; d[46] = 222; d[47] = 55;
        d[48] = 203; d[49] = 58; d[50] = 50; d[51] = 52; d[52] = 55; d[53] = 203;
        d[54] = 9; d[55] = 2; d[56] = 203; d[57] = 3; d[58] = 2; d[59] = 51;
        d[60] = 6; d[61] = 7; d[62] = 2; d[63] = 4; d[64] = 254; d[65] = 58;
        d[66] = 6; d[67] = 255; d[68] = 253;
        for (int i = 0; i < 69; i++) {
            r[i] = (byte) (((d[i] ^ 0x7e) + 61 ^ 0x61) + 141);
        }
        return new String(r);
    }

    /**
     * Backs code -5725. It XORs with the position, swaps nibbles and subtracts 81. Entry 0x30 at
     * position 1 gives 0x31, then 0x13 (19), then -62, stored as the byte 0xC2.
     */
    static String decodeXorIndexRotateLeft4() {
        int[] d = new int[42]; byte[] r = new byte[42];
        d[0] = 74; d[1] = 106; d[2] = 62; d[3] = 127; d[4] = 111; d[5] = 57;
        d[6] = 17; d[7] = 123; d[8] = 99; d[9] = 53; d[10] = 161; d[11] = 112;
        d[12] = 167; d[13] = 70; d[14] = 37; d[15] = 83; d[16] = 187; d[17] = 29;
        d[18] = 233; d[19] = 4; d[20] = 255; d[21] = 126; d[22] = 90; d[23] = 91;
        d[24] = 51; d[25] = 146; d[26] = 113; d[27] = 12; d[28] = 231; d[29] = 113;
        d[30] = 197; d[31] = 196; d[32] = 55; d[33] = 45; d[34] = 30; d[35] = 52;
        d[36] = 79; d[37] = 206; d[38] = 58; d[39] = 123; d[40] = 132; d[41] = 222;
        for (int i = 0; i < 42; i++) {
            int v = d[i] ^ i;
            r[i] = (byte) (((v << 4 | (v & 0xff) >> 4) & 0xff) - 81);
        }
        return new String(r);
    }

    /**
     * Backs code -5726. It rotates right by one bit, then XORs with 0xe8; & binds tighter than ^,
     * so the mask is applied before the XOR. For v = 3, 129 ^ 232 = 105.
     */
    static String decodeRotateLeft7Xor232() {
        int[] d = new int[75]; byte[] r = new byte[75];
        d[0] = 119; d[1] = 27; d[2] = 53; d[3] = 61; d[4] = 27; d[5] = 53;
        d[6] = 145; d[7] = 61; d[8] = 27; d[9] = 53; d[10] = 3; d[11] = 29;
        d[12] = 3; d[13] = 23; d[14] = 19; d[15] = 57; d[16] = 3; d[17] = 15;
        d[18] = 13; d[19] = 145; d[20] = 11; d[21] = 27; d[22] = 55; d[23] = 55;
        d[24] = 19; d[25] = 31; d[26] = 27; d[27] = 145; d[28] = 3; d[29] = 13;
        d[30] = 23; d[31] = 15; d[32] = 53; d[33] = 53; d[34] = 27; d[35] = 23;
        d[36] = 57; d[37] = 145; d[38] = 9; d[39] = 27; d[40] = 13; d[41] = 31;
        d[42] = 57; d[43] = 1; d[44] = 141; d[45] = 145; d[46] = 73; d[47] = 27;
        d[48] = 13; d[49] = 31; d[50] = 57; d[51] = 1; d[52] = 145; d[53] = 11;
        d[54] = 59; d[55] = 55; d[56] = 57; d[57] = 145; d[58] = 21; d[59] = 27;
        d[60] = 145; d[61] = 189; d[62] = 185; d[63] = 145; d[64] = 23; d[65] = 1;
        d[66] = 19; d[67] = 53; d[68] = 19; d[69] = 23; d[70] = 57; d[71] = 27;
        d[72] = 53; d[73] = 55; d[74] = 141;
        for (int i = 0; i < 75; i++) {
            int v = d[i];
            r[i] = (byte) ((v << 7 | (v & 0xff) >> 1) & 0xff ^ 0xe8);
        }
        return new String(r);
    }

    /**
     * Backs code -5727. Since 357 is 256 + 101, the cast makes this the same as adding 101: a
     * hypothetical 10 gives 367, which wraps to 111.
     */
    static String decodePlus357() {
        int[] d = new int[69]; byte[] r = new byte[69];
        d[0] = 238; d[1] = 0; d[2] = 13; d[3] = 17; d[4] = 0; d[5] = 13;
        d[6] = 187; d[7] = 17; d[8] = 0; d[9] = 13; d[10] = 4; d[11] = 1;
        d[12] = 4; d[13] = 254; d[14] = 252; d[15] = 15; d[16] = 4; d[17] = 10;
        d[18] = 9; d[19] = 187; d[20] = 8; d[21] = 0; d[22] = 14; d[23] = 14;
        d[24] = 252; d[25] = 2; d[26] = 0; d[27] = 187; d[28] = 4; d[29] = 9;
        d[30] = 254; d[31] = 10; d[32] = 13; d[33] = 13; d[34] = 0; d[35] = 254;
        d[36] = 15; d[37] = 187; d[38] = 1; d[39] = 10; d[40] = 13; d[41] = 8;
        d[42] = 252; d[43] = 15; d[44] = 201; d[45] = 187; d[46] = 228; d[47] = 15;
        d[48] = 187; d[49] = 8; d[50] = 16; d[51] = 14; d[52] = 15; d[53] = 187;
        d[54] = 253; d[55] = 0; d[56] = 187; d[57] = 3; d[58] = 0; d[59] = 19;
        d[60] = 252; d[61] = 255; d[62] = 0; d[63] = 254; d[64] = 4; d[65] = 8;
        d[66] = 252; d[67] = 7; d[68] = 201;
        for (int i = 0; i < 69; i++) {
            r[i] = (byte) (d[i] + 357);
        }
        return new String(r);
    }

    /**
     * Backs code -5728. Each of the 18 entries is XORed with the constant 0xd1 (209), independent
     * of position.
     */
    static String decodeXorOffset209() {
        int[] d = new int[18]; byte[] r = new byte[18];
        d[0] = 156; d[1] = 144; d[2] = 146; d[3] = 241; d[4] = 191; d[5] = 164;
        d[6] = 189; d[7] = 189; d[8] = 241; d[9] = 190; d[10] = 163; d[11] = 241;
        d[12] = 180; d[13] = 188; d[14] = 161; d[15] = 165; d[16] = 168; d[17] = 255;
        for (int i = 0; i < 18; i++) {
            r[i] = (byte) (d[i] ^ 0xd1);
        }
        return new String(r);
    }

    /**
     * Backs code -5729. This is ((d ^ i) + i) ^ i: entry 5 at position 2 gives 7, then 9, then 11.
     */
    static String decodeXorAddIndex51() {
        int[] d = new int[51]; byte[] r = new byte[51];
        d[0] = 77; d[1] = 62; d[2] = 61; d[3] = 35; d[4] = 109; d[5] = 99;
        d[6] = 89; d[7] = 102; d[8] = 122; d[9] = 123; d[10] = 111; d[11] = 86;
        d[12] = 96; d[13] = 45; d[14] = 90; d[15] = 84; d[16] = 126; d[17] = 116;
        d[18] = 70; d[19] = 123; d[20] = 50; d[21] = 53; d[22] = 82; d[23] = 76;
        d[24] = 70; d[25] = 124; d[26] = 78; d[27] = 67; d[28] = 60; d[29] = 78;
        d[30] = 83; d[31] = 82; d[32] = 20; d[33] = 193; d[34] = 60; d[35] = 0;
        d[36] = 196; d[37] = 203; d[38] = 202; d[39] = 199; d[40] = 11; d[41] = 49;
        d[42] = 11; d[43] = 5; d[44] = 13; d[45] = 12; d[46] = 2; d[47] = 52;
        d[48] = 34; d[49] = 32; d[50] = 216;
        for (int i = 0; i < 51; i++) {
            r[i] = (byte) ((d[i] ^ i) + i ^ i);
        }
        return new String(r);
    }

    /**
     * Backs code -5730. It computes (d + i) ^ i, rotates the low byte left by five and adds 139,
     * so a change to any step shifts every result byte.
     */
    static String decodeRotateLeft5IndexOffset139() {
        int[] d = new int[45]; byte[] r = new byte[45];
        d[0] = 22; d[1] = 179; d[2] = 197; d[3] = 172; d[4] = 238; d[5] = 21;
        d[6] = 186; d[7] = 25; d[8] = 47; d[9] = 45; d[10] = 210; d[11] = 194;
        d[12] = 55; d[13] = 148; d[14] = 194; d[15] = 25; d[16] = 31; d[17] = 245;
        d[18] = 146; d[19] = 73; d[20] = 245; d[21] = 164; d[22] = 205; d[23] = 65;
        d[24] = 156; d[25] = 245; d[26] = 51; d[27] = 65; d[28] = 55; d[29] = 148;
        d[30] = 130; d[31] = 170; d[32] = 108; d[33] = 174; d[34] = 210; d[35] = 41;
        d[36] = 110; d[37] = 198; d[38] = 202; d[39] = 186; d[40] = 182; d[41] = 21;
        d[42] = 114; d[43] = 249; d[44] = 5;
        for (int i = 0; i < 45; i++) {
            int v = d[i] + i ^ i;
            r[i] = (byte) (((v << 5 | (v & 0xff) >> 3) & 0xff) + 139);
        }
        return new String(r);
    }

    /**
     * Backs code -5731. It subtracts the constant 115 from each of the 33 entries; the position is
     * not used.
     */
    static String decodeSubtractOffset115() {
        int[] d = new int[33]; byte[] r = new byte[33];
        d[0] = 184; d[1] = 225; d[2] = 214; d[3] = 229; d[4] = 236; d[5] = 227;
        d[6] = 231; d[7] = 220; d[8] = 226; d[9] = 225; d[10] = 147; d[11] = 214;
        d[12] = 226; d[13] = 232; d[14] = 225; d[15] = 231; d[16] = 216; d[17] = 229;
        d[18] = 147; d[19] = 225; d[20] = 232; d[21] = 223; d[22] = 223; d[23] = 147;
        d[24] = 226; d[25] = 229; d[26] = 147; d[27] = 216; d[28] = 224; d[29] = 227;
        d[30] = 231; d[31] = 236; d[32] = 161;
        for (int i = 0; i < 33; i++) {
            r[i] = (byte) (d[i] - 115);
        }
        return new String(r);
    }

    /**
     * Backs code -5732. This is ((d - 187) ^ i) - i: entry 200 at position 4 gives 13, then 9,
     * then 5.
     */
    static String decodeSubtractOffset187XorIndex() {
        int[] d = new int[66]; byte[] r = new byte[66];
        d[0] = 0; d[1] = 41; d[2] = 34; d[3] = 49; d[4] = 52; d[5] = 43;
        d[6] = 55; d[7] = 50; d[8] = 58; d[9] = 57; d[10] = 219; d[11] = 32;
        d[12] = 50; d[13] = 74; d[14] = 45; d[15] = 71; d[16] = 32; d[17] = 77;
        d[18] = 219; d[19] = 42; d[20] = 81; d[21] = 40; d[22] = 78; d[23] = 89;
        d[24] = 77; d[25] = 34; d[26] = 34; d[27] = 79; d[28] = 219; d[29] = 79;
        d[30] = 88; d[31] = 77; d[32] = 98; d[33] = 111; d[34] = 99; d[35] = 45;
        d[36] = 27; d[37] = 15; d[38] = 104; d[39] = 109; d[40] = 98; d[41] = 111;
        d[42] = 115; d[43] = 27; d[44] = 112; d[45] = 74; d[46] = 74; d[47] = 71;
        d[48] = 27; d[49] = 93; d[50] = 96; d[51] = 27; d[52] = 12; d[53] = 25;
        d[54] = 27; d[55] = 104; d[56] = 83; d[57] = 94; d[58] = 81; d[59] = 98;
        d[60] = 94; d[61] = 71; d[62] = 88; d[63] = 73; d[64] = 174; d[65] = 233;
        for (int i = 0; i < 66; i++) {
            r[i] = (byte) ((d[i] - 187 ^ i) - i);
        }
        return new String(r);
    }

    /**
     * Backs code -5733. The - i + i pair cancels, so each entry is simply XORed with 0x19 (25).
     */
    static String decodeXorOffset25() {
        int[] d = new int[60]; byte[] r = new byte[60];
        d[0] = 92; d[1] = 119; d[2] = 122; d[3] = 107; d[4] = 96; d[5] = 105;
        d[6] = 109; d[7] = 112; d[8] = 118; d[9] = 119; d[10] = 57; d[11] = 122;
        d[12] = 118; d[13] = 108; d[14] = 119; d[15] = 109; d[16] = 124; d[17] = 107;
        d[18] = 57; d[19] = 112; d[20] = 119; d[21] = 122; d[22] = 118; d[23] = 107;
        d[24] = 107; d[25] = 124; d[26] = 122; d[27] = 109; d[28] = 57; d[29] = 127;
        d[30] = 118; d[31] = 107; d[32] = 116; d[33] = 120; d[34] = 109; d[35] = 55;
        d[36] = 57; d[37] = 80; d[38] = 109; d[39] = 57; d[40] = 116; d[41] = 108;
        d[42] = 106; d[43] = 109; d[44] = 57; d[45] = 123; d[46] = 124; d[47] = 57;
        d[48] = 113; d[49] = 124; d[50] = 97; d[51] = 120; d[52] = 125; d[53] = 124;
        d[54] = 122; d[55] = 112; d[56] = 116; d[57] = 120; d[58] = 117; d[59] = 55;
        for (int i = 0; i < 60; i++) {
            r[i] = (byte) (d[i] - i + i ^ 0x19);
        }
        return new String(r);
    }

    /**
     * Backs code -5734. It subtracts 5 from each of the 29 entries.
     */
    static String decodeMinusFive() {
        int[] d = new int[29]; byte[] r = new byte[29];
        d[0] = 74; d[1] = 115; d[2] = 104; d[3] = 119; d[4] = 126; d[5] = 117;
        d[6] = 121; d[7] = 106; d[8] = 105; d[9] = 37; d[10] = 105; d[11] = 102;
        d[12] = 121; d[13] = 102; d[14] = 37; d[15] = 115; d[16] = 122; d[17] = 113;
        d[18] = 113; d[19] = 37; d[20] = 116; d[21] = 119; d[22] = 37; d[23] = 106;
        d[24] = 114; d[25] = 117; d[26] = 121; d[27] = 126; d[28] = 51;
        for (int i = 0; i < 29; i++) {
            r[i] = (byte) (d[i] - 5);
        }
        return new String(r);
    }

    /**
     * Backs code -5735. It uses the same position XOR as decodeXorIndex14, over 56 entries.
     */
    static String decodeXorIndex56() {
        int[] d = new int[56]; byte[] r = new byte[56];
        d[0] = 69; d[1] = 111; d[2] = 97; d[3] = 113; d[4] = 125; d[5] = 117;
        d[6] = 114; d[7] = 98; d[8] = 108; d[9] = 41; d[10] = 110; d[11] = 106;
        d[12] = 120; d[13] = 108; d[14] = 46; d[15] = 102; d[16] = 126; d[17] = 114;
        d[18] = 125; d[19] = 97; d[20] = 102; d[21] = 112; d[22] = 117; d[23] = 99;
        d[24] = 56; d[25] = 127; d[26] = 117; d[27] = 105; d[28] = 113; d[29] = 124;
        d[30] = 106; d[31] = 49; d[32] = 0; d[33] = 104; d[34] = 86; d[35] = 3;
        d[36] = 73; d[37] = 80; d[38] = 85; d[39] = 83; d[40] = 8; d[41] = 75;
        d[42] = 79; d[43] = 11; d[44] = 68; d[45] = 72; d[46] = 86; d[47] = 78;
        d[48] = 84; d[49] = 84; d[50] = 81; d[51] = 90; d[52] = 89; d[53] = 84;
        d[54] = 90; d[55] = 25;
        for (int i = 0; i < 56; i++) {
            r[i] = (byte) (d[i] ^ i);
        }
        return new String(r);
    }

    /**
     * Backs code -5736. The constants 27 and 34 add up to 61, and the position is subtracted:
     * entry 10 at position 5 gives 66.
     */
    static String decodeAddOffset61SubtractIndex() {
        int[] d = new int[28]; byte[] r = new byte[28];
        d[0] = 16; d[1] = 41; d[2] = 56; d[3] = 57; d[4] = 40; d[5] = 47;
        d[6] = 46; d[7] = 234; d[8] = 65; d[9] = 49; d[10] = 63; d[11] = 55;
        d[12] = 53; d[13] = 57; d[14] = 52; d[15] = 51; d[16] = 71; d[17] = 61;
        d[18] = 68; d[19] = 68; d[20] = 247; d[21] = 62; d[22] = 58; d[23] = 67;
        d[24] = 71; d[25] = 65; d[26] = 65; d[27] = 12;
        for (int i = 0; i < 28; i++) {
            r[i] = (byte) (d[i] + 27 - i + 34);
        }
        return new String(r);
    }

    /**
     * Backs code -5737. This is (((d + 156) ^ 0x1c) + 165) ^ i. Entry 0 at position 1 gives 156,
     * 128, 293, then 292, which the cast wraps to 36.
     */
    static String decodeXorAddOffset165() {
        int[] d = new int[24]; byte[] r = new byte[24];
        d[0] = 24; d[1] = 235; d[2] = 228; d[3] = 198; d[4] = 53; d[5] = 11;
        d[6] = 55; d[7] = 57; d[8] = 57; d[9] = 11; d[10] = 60; d[11] = 61;
        d[12] = 51; d[13] = 7; d[14] = 4; d[15] = 4; d[16] = 251; d[17] = 50;
        d[18] = 54; d[19] = 45; d[20] = 51; d[21] = 59; d[22] = 53; d[23] = 236;
        for (int i = 0; i < 24; i++) {
            r[i] = (byte) ((d[i] + 156 ^ 0x1c) + 165 ^ i);
        }
        return new String(r);
    }
}
