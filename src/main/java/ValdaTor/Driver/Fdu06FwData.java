/*
 * Reads and writes a calibration record in sensor firmware through ISensor.WriteFWData. The record
 * holds a header with a CRC-16 checksum, size, version and reserved word, then an exposure time, a
 * sensor window and a grid of cross points stored as whole parts plus hundredths. Version 0x1000
 * records hold the full 31 x 27 grid, while 0x0100 records hold a 16 x 14 grid of the even-indexed
 * points, which ExpandPoints interpolates up to 31 x 27 and ShrinkPoints samples back down.
 * Read(FW_DATA_INTERNAL) keeps the raw record in the buffer field, and the checksum check and
 * WriteChecksum() then slice that field, so that read must run first. The full Read picks the grid
 * layout from the stored version, while Read(Point_[][]), Write(Point_[][]) and WriteChecksum()
 * pick it from m_fwVersionToWrite.
 */
package ValdaTor.Driver;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Fdu06FwData {

    /**
     * Converts every cell of the 31 x 27 grid; both arrays must already hold an object in every
     * cell, since ToDecimalPoint writes into existing DECIMAL_ fields.
     */
    private void ConvertToDecimalPoints(Point_[][] points, Fdu06FwData.DECIMAL_POINT[][] decimalPoints)
    {
        for (int i = 0; i < YPOINT; i++)
        {
            for (int j = 0; j < XPOINT; j++)
            {
                ToDecimalPoint(points[i][j], decimalPoints[i][j]);
            }
        }
    }

    /**
     * Inverse of ConvertToDecimalPoints over the full grid; every Point_ in points must already
     * exist, as FW_DATA's constructor ensures.
     */
    private void ConvertToPoints(Fdu06FwData.DECIMAL_POINT[][] decimalPoints, Point_[][] points)
    {
        for (int i = 0; i < YPOINT; i++)
        {
            for (int j = 0; j < XPOINT; j++)
            {
                ToPoint(decimalPoints[i][j], points[i][j]);
            }
        }
    }

    /**
     * Splits each coordinate into whole part and hundredths by scaling by 100 and truncating
     * toward zero: x = 12.345 gives 1234, so integer 12 and fraction 34; x = -1.5 gives -150, so
     * integer -1 and fraction -50, both parts keeping the same sign. Digits past the hundredths
     * are lost, and a whole part beyond the short range wraps in the cast.
     */
    private void ToDecimalPoint(Point_ points, Fdu06FwData.DECIMAL_POINT decimalPoints)
    {
        int x = ((int) (points.x * 100));
        decimalPoints.x.integer = (short) (x / 100);
        decimalPoints.x.fraction = (byte) (x % 100);
        int y = ((int) (points.y * 100));
        decimalPoints.y.integer = (short) (y / 100);
        decimalPoints.y.fraction = (byte) (y % 100);
    }

    /**
     * Rebuilds each float as integer + fraction / 100, so integer 12 with fraction 34 gives 12.34
     * and integer -1 with fraction -50 gives -1.5.
     */
    private void ToPoint(Fdu06FwData.DECIMAL_POINT decimalPoints,Point_ points)
    {
        points.x = (float) (decimalPoints.x.integer + decimalPoints.x.fraction / 100.0);
        points.y = (float) (decimalPoints.y.integer + decimalPoints.y.fraction / 100.0);
    }

    /**
     * Puts the grid into buffer as Read(FW_DATA_INTERNAL) parses it, row by row, 6 bytes a point:
     * X integer (2 bytes, little-endian), X fraction, Y integer, Y fraction.
     */
    private static void ToBytes(Fdu06FwData.DECIMAL_POINT[][] decimalPoints, byte[] buffer)
    {
        // The buffer needs at least DECIMAL_POINT.length() bytes per cell, or putShort or put
        // throws BufferOverflowException.
        ByteBuffer data = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        for (DECIMAL_POINT[] row : decimalPoints)
        {
            for (DECIMAL_POINT point : row)
            {
                data.putShort(point.x.integer).put(point.x.fraction).putShort(point.y.integer).put(point.y.fraction);
            }
        }
    }

    /**
     * Inverse of ToBytes: fills every cell of decimalPoints from buffer.
     */
    private static void FromBytes(byte[] buffer, Fdu06FwData.DECIMAL_POINT[][] decimalPoints)
    {
        ByteBuffer data = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        for (DECIMAL_POINT[] row : decimalPoints)
        {
            for (int j = 0; j < row.length; j++)
            {
                // Each cell gets a new DECIMAL_POINT, so decimalPoints need not be pre-filled; a
                // buffer shorter than the grid makes getShort or get throw
                // BufferUnderflowException.
                row[j] = new DECIMAL_POINT();
                row[j].x.integer = data.getShort();
                row[j].x.fraction = data.get();
                row[j].y.integer = data.getShort();
                row[j].y.fraction = data.get();
            }
        }
    }

    /**
     * Fills a 31 x 27 grid from a 16 x 14 one: coarse cell (r, c) goes to (2r, 2c), and every
     * other cell becomes the mean of its already known neighbours. Each later pass reads only
     * even-indexed cells or cells set earlier, so the copy pass must come first. points must hold
     * a Point_ in every cell.
     */
    void ExpandPoints(Fdu06FwData.DECIMAL_POINT[][] decimalPoints, Point_[][] points)
    {
        // One scratch Point_ serves every conversion; only its values are copied out, so no cells
        // share it.
        Point_ point = new Point_();

        // i runs 0 to 30 and j 0 to 26 in steps of 2, covering all 16 x 14 coarse cells.
        for (int i = 0; i < 31; i += 2)
        {
            for (int j = 0; j < 27; j += 2)
            {
                ToPoint(decimalPoints[i / 2][j / 2], point);
                points[i][j].x = point.x;
                points[i][j].y = point.y;
            }
        }

        // Odd columns of even rows take the mean of their left and right neighbours, e.g. x 10.0
        // at (0,0) and 12.0 at (0,2) give 11.0 at (0,1).
        for (int i = 0; i < 31; i += 2)
        {
            for (int j = 1; j < 27; j += 2)
            {
                points[i][j].x = (points[i][j - 1].x + points[i][j + 1].x) / 2;
                points[i][j].y = (points[i][j - 1].y + points[i][j + 1].y) / 2;
            }
        }

        // Odd rows of even columns take the mean of the cells above and below, both set by the
        // copy pass.
        for (int i = 1; i < 31; i += 2)
        {
            for (int j = 0; j < 27; j += 2)
            {
                points[i][j].x = (points[i - 1][j].x + points[i + 1][j].x) / 2;
                points[i][j].y = (points[i - 1][j].y + points[i + 1][j].y) / 2;
            }
        }

        // Odd rows and odd columns take the mean of the four diagonal corners, which all have even
        // indices and so come straight from the coarse grid.
        for (int i = 1; i < 31; i += 2)
        {
            for (int j = 1; j < 27; j += 2)
            {
                points[i][j].x = (points[i - 1][j - 1].x + points[i - 1][j + 1].x + points[i + 1][j - 1].x + points[i + 1][j + 1].x) / 4;
                points[i][j].y = (points[i - 1][j - 1].y + points[i - 1][j + 1].y + points[i + 1][j - 1].y + points[i + 1][j + 1].y) / 4;
            }
        }
    }

    /**
     * Returns the record kept by the last successful Read(boolean[], boolean), or the empty
     * FW_DATA made by the constructor.
     */
    public FW_DATA GetFwData() {
        return m_fwData;
    }

    /**
     * The raw record bytes from the last Read(FW_DATA_INTERNAL), read from offset 0 of the
     * firmware data.
     */
    public byte[] GetFwDataInternalBuffer() {
        return buffer;
    }

    //This returns true only if the header size and version exist and are either FW_DATA_INTERNAL_SHORT or FW_DATA_INTERNAL
    boolean IsValidHeader(Fdu06FwData.FW_DATA_INTERNAL_HEADER hdr)
    {
        // Version 0x1000 must come with the full 31 x 27 record length and 0x0100 with the 16 x 14
        // record length; any other version, a mismatched size or a size of zero or less fails.
        return hdr.size > 0 && ((hdr.version == FW_DATA_VERSION_1000 && hdr.size == FW_DATA_INTERNAL.length())
                                    || (hdr.version == FW_DATA_VERSION_0100 && hdr.size == FW_DATA_INTERNAL_SHORT.length()));
    }

    /**
     * Copies the header fields, exposure time and window from the raw record into fwData, then
     * fills fwData.cross_points as the stored version requires. The return value reflects only the
     * raw read; the checksum outcome goes to p_checksumOk.
     */
    boolean Read(FW_DATA fwData, boolean[] p_checksumOk, boolean flag) {
        FW_DATA_INTERNAL dataInternal = new FW_DATA_INTERNAL();
        buffer = new byte[FW_DATA_INTERNAL.length()];
        //Read the full internal data structure
        boolean flag1 = Read(dataInternal, p_checksumOk);
        if(flag1){
            fwData.version = dataInternal.hdr.version;
            fwData.reserved = dataInternal.hdr.reserved;
            fwData.exposure_time = dataInternal.exposure_time;
            fwData.window.x = dataInternal.window.x;
            fwData.window.y = dataInternal.window.y;
            fwData.window.width = dataInternal.window.width;
            fwData.window.height = dataInternal.window.height;

            // Versions from 0x1000 (4096) up convert the full grid directly, 0x0100 (256) to
            // 0x0FFF take the short path, and below 0x0100 cross_points stays untouched.
            if(fwData.version >= FW_DATA_VERSION_1000) {
                ConvertToPoints(dataInternal.cross_points, fwData.cross_points);
            } else if(fwData.version >= FW_DATA_VERSION_0100){
                FW_DATA_INTERNAL_SHORT dataInternalShort = new FW_DATA_INTERNAL_SHORT();
                // The 16 x 14 points are packed from offset 22, so point k was parsed into row k / 27,
                // column k % 27 of the full grid.
                for (int k = 0; k < YPOINT_SHORT * XPOINT_SHORT; k++)
                {
                    // Example: k = 14 is short cell (1, 0) and was parsed into full cell (0, 14).
                    dataInternalShort.cross_points[k / XPOINT_SHORT][k % XPOINT_SHORT] = dataInternal.cross_points[k / XPOINT][k % XPOINT];
                }
                dataInternalShort.exposure_time = dataInternal.exposure_time;
                FW_DATA_INTERNAL_SHORT.hdr = FW_DATA_INTERNAL.hdr;
                FW_DATA_INTERNAL_SHORT.window = FW_DATA_INTERNAL.window;
                // ExpandPoints interpolates the 16 x 14 grid up to the 31 x 27 grid of fwData.
                ExpandPoints(dataInternalShort.cross_points, fwData.cross_points);
            }
        }
        return flag1;
    }

    /**
     * Always reads the full-length record from offset 0 into the buffer field, whatever version it
     * holds, and returns false on a nonzero device error, leaving data untouched.
     */
    boolean Read(Fdu06FwData.FW_DATA_INTERNAL data) {
        int size = FW_DATA_INTERNAL.length();

        buffer = new byte[size];
        long Error = m_device.WriteFWData(buffer, size, false);
        if(Error == 0L)
        {
            //Fields are stored little-endian; bytes are swapped before the big-endian conversion
            data.hdr.checksum = DataConversion.toShort(new byte[]{buffer[1], buffer[0]});
            data.hdr.size = DataConversion.toShort(new byte[]{buffer[2 + 1], buffer[2]});
            data.hdr.version = DataConversion.toShort(new byte[]{buffer[2 + 2 + 1], buffer[2 + 2]});
            // Offsets: checksum 0, size 2, version 4, reserved 6, exposure time 10, window 14,
            // with window x, y, width and height two bytes each.
            data.hdr.reserved = DataConversion.toInt(new byte[]{buffer[2 + 2 + 2 + 3], buffer[2 + 2 + 2 + 2], buffer[2 + 2 + 2 + 1], buffer[2 + 2 + 2]});
            data.exposure_time = DataConversion.toInt(new byte[]{buffer[2 + 2 + 2 + 4 + 3], buffer[2 + 2 + 2 + 4 + 2], buffer[2 + 2 + 2 + 4 + 1], buffer[2 + 2 + 2 + 4]});
            data.window.x = DataConversion.toShort(new byte[]{buffer[2 + 2 + 2 + 4 + 4 + 1], buffer[2 + 2 + 2 + 4 + 4]});
            data.window.y = DataConversion.toShort(new byte[]{buffer[2 + 2 + 2 + 4 + 4 + 3], buffer[2 + 2 + 2 + 4 + 4 + 2]});
            data.window.width = DataConversion.toShort(new byte[]{buffer[2 + 2 + 2 + 4 + 4 + 5], buffer[2 + 2 + 2 + 4 + 4 + 4]});
            data.window.height = DataConversion.toShort(new byte[]{buffer[2 + 2 + 2 + 4 + 4 + 7], buffer[2 + 2 + 2 + 4 + 4 + 6]});

            // i starts at the first byte after the window, and each point advances it by 6, so the
            // loop consumes 31 * 27 * 6 = 5022 bytes.
            int i = 2 + 2 + 2 + 4 + 4 + SENSOR_WINDOW.length();
            for (int j = 0; j < 31; j++) {
                for (int k = 0; k < 27; k++) {
                    //Each point: X integer (2 bytes), X fraction (1 byte), Y integer (2 bytes), Y fraction (1 byte)
                    data.cross_points[j][k].x.integer = DataConversion.toShort(new byte[]{buffer[i + 1], buffer[i + 0]});
                    // The fraction byte is taken as is, so a negative hundredths value keeps its
                    // sign.
                    data.cross_points[j][k].x.fraction = buffer[i + 2];
                    data.cross_points[j][k].y.integer = DataConversion.toShort(new byte[]{buffer[i + 4], buffer[i + 3]});
                    data.cross_points[j][k].y.fraction = buffer[i + 5];

                    i += 6;
                }
            }

        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Returns only whether the raw read worked. When it did and the header is valid,
     * p_checksumOk[0], if given, says whether the CRC over bytes shortLength to size - 1 of the
     * buffer field matches the stored checksum; after a failed read or with an invalid header it
     * is left unchanged.
     */
    boolean Read(FW_DATA_INTERNAL data, boolean[] p_checksumOk)
    {
        boolean flag = Read(data);
        if (flag && IsValidHeader(data.hdr))
        {
            // hdr.size counts the checksum field too, so subtracting its length leaves just the
            // bytes the CRC covers.
            byte[] bufData = new byte[data.hdr.size - DataConversion.shortLength];
            for (int i = 0; i < bufData.length; i++)
            {
                bufData[i] = buffer[DataConversion.shortLength + i];
            }
            boolean checksumOk = crc16(bufData, bufData.length) == data.hdr.checksum;
            if (p_checksumOk != null)
            {
                p_checksumOk[0] = checksumOk;
            }
        }
        return flag;
    }
    /**
     * Reads only the window from its offset, into a local buffer rather than the shared field.
     * Each non-null array gets its value in slot 0 when the device call succeeds; null arrays are
     * skipped, and on error none are written.
     */
    boolean Read(int[] x, int[] y, int[] width, int[] height)
    {
        boolean result;
        long Error;
        SENSOR_WINDOW window = new SENSOR_WINDOW();
        int size = SENSOR_WINDOW.length();
        int offset = FW_DATA_INTERNAL_OFFSET_WINDOW;
        byte[] buffer = new byte[size];

        Error = m_device.WriteFWData(offset, buffer, size, false);
        // The 8 bytes x, y, width, height, little-endian as Read(FW_DATA_INTERNAL) parses them
        ByteBuffer data = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        window.x = data.getShort();
        window.y = data.getShort();
        window.width = data.getShort();
        window.height = data.getShort();

        if (Error == 0L)
        {
            if (x != null)
                x[0] = window.x;
            if (y != null)
                y[0] = window.y;
            if (width != null)
                width[0] = window.width;
            if (height != null)
                height[0] = window.height;
            result = true;
        }
        else
            result = false;
        return result;
    }

    /**
     * Replaces m_fwData only on success, so a failed read keeps the earlier record.
     */
    boolean Read(boolean[] p_checksumOk, boolean flag) {
        FW_DATA data = new FW_DATA();
        boolean flag1 = Read(data, p_checksumOk, flag);
        if(flag1 == true){
            m_fwData = data;
        }
        return flag1;
    }

    /**
     * Reads just the point grid from its offset, choosing the full or short layout by
     * m_fwVersionToWrite rather than by the stored header. points is filled before Error is
     * checked, so its contents count only when true is returned.
     */
    boolean Read(Point_[][] points)
    {
        int offset = FW_DATA_INTERNAL_OFFSET_CROSS_POINTS;
        byte[] buffer;
        long Error;

        if (m_fwVersionToWrite >= FW_DATA_VERSION_1000)
        {
            Fdu06FwData.DECIMAL_POINT[][] decimalPoints = new Fdu06FwData.DECIMAL_POINT[31][27];
            buffer = new byte[Fdu06FwData.DECIMAL_POINT.length() * 31 * 27];

            Error = m_device.WriteFWData(offset, buffer, buffer.length, false);
            FromBytes(buffer, decimalPoints);

            ConvertToPoints(decimalPoints, points);
        }
        else
        {
            Fdu06FwData.DECIMAL_POINT[][] decimalPoints = new Fdu06FwData.DECIMAL_POINT[YPOINT_SHORT][XPOINT_SHORT];
            buffer = new byte[Fdu06FwData.DECIMAL_POINT.length() * YPOINT_SHORT * XPOINT_SHORT];

            Error = m_device.WriteFWData(offset, buffer, buffer.length, false);
            FromBytes(buffer, decimalPoints);

            // The short grid is interpolated up, so points always comes back as 31 x 27.
            ExpandPoints(decimalPoints, points);
        }

        boolean result;
        if (Error == 0L)
        {
            result = true;
        }
        else
            result = false;

        return result;
    }

    /**
     * Reads only the header bytes into a local buffer; hdr stays unchanged when the device call
     * fails.
     */
    boolean ReadHeader(Fdu06FwData.FW_DATA_INTERNAL_HEADER hdr)
    {
        int size = FW_DATA_INTERNAL_HEADER.length();
        byte[] buffer = new byte[size];
        long Error;

        Error = m_device.WriteFWData(buffer, size, false);
        if (Error == 0L)
        {
            // The 10 bytes checksum, size, version, reserved, little-endian as WriteHeader writes them
            ByteBuffer data = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
            hdr.checksum = data.getShort();
            hdr.size = data.getShort();
            hdr.version = data.getShort();
            hdr.reserved = data.getInt();

            return true;
        }
        return false;
    }

    /**
     * Keeps every other row and column, the reverse of ExpandPoints' copy pass: full cell (2r, 2c)
     * goes to short cell (r, c), and odd-indexed points are dropped. shrunkPoints must already
     * hold an object in every cell.
     */
    void ShrinkPoints(Point_[][] originalPoints, Fdu06FwData.DECIMAL_POINT[][] shrunkPoints)
    {
        for (int i = 0; i < 31; i += 2)
        {
            for (int j = 0; j < 27; j += 2)
            {
                Fdu06FwData.DECIMAL_POINT x = new Fdu06FwData.DECIMAL_POINT();
                ToDecimalPoint(originalPoints[i][j], x);
                // The cell takes the new DECIMAL_ objects by reference; x is local, so nothing
                // else shares them.
                shrunkPoints[i / 2][j / 2].x = x.x;
                shrunkPoints[i / 2][j / 2].y = x.y;
            }
        }
    }

    /**
     * Each value is cast to short, keeping only its low 16 bits, before the 8 bytes go to the
     * window offset.
     */
    boolean Write(int x, int y, int width, int height)
    {
        boolean result;
        long Error;
        Fdu06FwData.SENSOR_WINDOW window = new Fdu06FwData.SENSOR_WINDOW();
        int offset = FW_DATA_INTERNAL_OFFSET_WINDOW;

        byte[] buffer;

        window.x = (short)x;
        window.y = (short)y;
        window.width = (short)width;
        window.height = (short)height;

        buffer = new byte[Fdu06FwData.SENSOR_WINDOW.length()];

        // The 8-byte layout that Read(int[], int[], int[], int[]) reads back
        ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).putShort(window.x).putShort(window.y).putShort(window.width).putShort(window.height);

        Error = m_device.WriteFWData(offset, buffer, buffer.length, true);

        if (Error == 0L)
        {
            result = true;
        }
        else
            result = false;
        return result;
    }

    /**
     * Writes only the point grid at its offset, in the layout m_fwVersionToWrite selects; the
     * header is not touched, so the stored checksum goes stale until WriteChecksum() runs.
     */
    boolean Write(Point_[][] points)
    {
        boolean result;
        long Error;

        int offset = FW_DATA_INTERNAL_OFFSET_CROSS_POINTS;
        byte[] buffer;

        if (m_fwVersionToWrite >= FW_DATA_VERSION_1000)
        {
            // Every cell is allocated first because ConvertToDecimalPoints writes into existing
            // objects.
            Fdu06FwData.DECIMAL_POINT[][] decimalPoints = new Fdu06FwData.DECIMAL_POINT[31][27];
            for (int i = 0; i < 31; i++)
            {
                for (int j = 0; j < 27; j++)
                {
                    decimalPoints[i][j] = new Fdu06FwData.DECIMAL_POINT();
                }
            }
            ConvertToDecimalPoints(points, decimalPoints);

            buffer = new byte[Fdu06FwData.DECIMAL_POINT.length() * 31 * 27];

            ToBytes(decimalPoints, buffer);

            Error = m_device.WriteFWData(offset, buffer, buffer.length, true);

        }
        else
        {
            Fdu06FwData.DECIMAL_POINT[][] decimalPoints = new Fdu06FwData.DECIMAL_POINT[YPOINT_SHORT][XPOINT_SHORT];
            for (int i = 0; i < YPOINT_SHORT; i++)
            {
                for (int j = 0; j < XPOINT_SHORT; j++)
                {
                    decimalPoints[i][j] = new Fdu06FwData.DECIMAL_POINT();
                }
            }
            // Only the even-indexed points of the 31 x 27 input are stored; Read(Point_[][])
            // rebuilds the odd ones with ExpandPoints.
            ShrinkPoints(points, decimalPoints);

            buffer = new byte[Fdu06FwData.DECIMAL_POINT.length() * YPOINT_SHORT * XPOINT_SHORT];

            ToBytes(decimalPoints, buffer);

            Error = m_device.WriteFWData(offset, buffer, buffer.length, true);
        }
        if (Error == 0L)
            result = true;
        else
            result = false;
        return result;
    }

    /**
     * Writes a header with version and size from m_fwVersionToWrite, re-reads the whole record,
     * then stores the CRC of its bytes after the checksum. The header goes first because size,
     * version and reserved lie inside the CRC range. Returns false at the first failing step.
     */
    boolean WriteChecksum()
    {
        boolean result;
        FW_DATA_INTERNAL data = new FW_DATA_INTERNAL();
        // checksum and reserved stay 0 in this new header, so the header write clears both before
        // the CRC is computed.
        FW_DATA_INTERNAL_HEADER hdr = new FW_DATA_INTERNAL_HEADER();

        hdr.version = (short) m_fwVersionToWrite;
        // For version 0x1000 and up the size is the full record length, otherwise the 16 x 14
        // record length.
        hdr.size = (short) (m_fwVersionToWrite >= FW_DATA_VERSION_1000 ? FW_DATA_INTERNAL.length() : FW_DATA_INTERNAL_SHORT.length());
        result = WriteHeader(hdr);

        if (result)
        {
            // Read(data) refills the buffer field, and FW_DATA_INTERNAL.hdr is static, so the size
            // used below is the one just read back.
            result = Read(data);
        }
        if (result)
        {
            // Over the record's bytes after the checksum, as Read(FW_DATA_INTERNAL, boolean[]) checks it
            result = WriteChecksum(crc16(Arrays.copyOfRange(buffer, DataConversion.shortLength, FW_DATA_INTERNAL.hdr.size), (int) (FW_DATA_INTERNAL.hdr.size - DataConversion.shortLength)));
        }
        return result;
    }

    /**
     * Overwrites only the checksum field, leaving the rest of the record as it is.
     */
    boolean WriteChecksum(short checksum)
    {
        boolean result;

        byte[] buffer = ByteBuffer.allocate(DataConversion.shortLength).order(ByteOrder.LITTLE_ENDIAN).putShort(checksum).array();
        // Offset 0 is the checksum field, little-endian as Read(FW_DATA_INTERNAL) parses it. Every
        // write path passes true to WriteFWData, and every read path passes false.
        long Error = m_device.WriteFWData(0, buffer, buffer.length, true);

        if (Error == 0L)
            result = true;
        else
            result = false;
        return result;
    }

    /**
     * Writes the exposure time as 4 little-endian bytes at its offset, the order
     * Read(FW_DATA_INTERNAL) parses; the checksum is not updated.
     */
    boolean WriteExposureTime(int exposureTime)
    {
        boolean result;

        int offset = FW_DATA_INTERNAL_OFFSET_EXPOSURE_TIME;
        byte[] buffer = ByteBuffer.allocate(DataConversion.intLength).order(ByteOrder.LITTLE_ENDIAN).putInt(exposureTime).array();
        long Error = m_device.WriteFWData(offset, buffer, buffer.length, true);

        if (Error == 0L)
            result = true;
        else
            result = false;
        return result;
    }

    /**
     * Overwrites the whole header at offset 0, checksum included, with hdr's values.
     */
    boolean WriteHeader(Fdu06FwData.FW_DATA_INTERNAL_HEADER hdr)
    {
        boolean result;

        byte[] buffer = new byte[Fdu06FwData.FW_DATA_INTERNAL_HEADER.length()];
        // The 10 bytes checksum, size, version, reserved, little-endian as Read(FW_DATA_INTERNAL) parses them
        ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).putShort(hdr.checksum).putShort(hdr.size).putShort(hdr.version).putInt(hdr.reserved);

        long Error = m_device.WriteFWData(0, buffer, buffer.length, true);

        if (Error == 0L)
            result = true;
        else
            result = false;
        return result;
    }

    /**
     * The int is cast to short, so only its low 16 bits are written.
     */
    boolean WriteSize(int size)
    {
        boolean result;

        int offset = FW_DATA_INTERNAL_OFFSET_SIZE;
        // The size field is a short, little-endian as Read(FW_DATA_INTERNAL) parses it
        byte[] buffer = ByteBuffer.allocate(DataConversion.shortLength).order(ByteOrder.LITTLE_ENDIAN).putShort((short) size).array();
        long Error = m_device.WriteFWData(offset, buffer, buffer.length, true);

        if (Error == 0L)
            result = true;
        else
            result = false;
        return result;
    }

    /**
     * Only the version field changes; IsValidHeader then also needs size to match the new version.
     */
    boolean WriteVersion(short version)
    {
        boolean result;

        int offset = FW_DATA_INTERNAL_OFFSET_VERSION;
        byte[] buffer = ByteBuffer.allocate(DataConversion.shortLength).order(ByteOrder.LITTLE_ENDIAN).putShort(version).array();
        long Error = m_device.WriteFWData(offset, buffer, buffer.length, true);

        if (Error == 0L)
            result = true;
        else
            result = false;
        return result;
    }

    /**
     * Copies the first p_size bytes, so p_buf must have at least that many, then runs crc16mp from
     * a start value of 0; a p_size of 0 gives 0.
     */
    short crc16(byte[] p_buf, int p_size)
    {
        short result;
        byte[] buf = new byte[p_size];
        for (int i = 0; i < p_size; i++)
        {
            buf[i] = p_buf[i];
        }
        result = crc16mp((short) 0, buf, p_size);
        return result;
    }

    // CRC-16 with polynomial 0x1021, most significant bit first
    short crc16mp(short crc, byte[] p, int size)
    {
        short result;
        // Each byte is xored into the high eight bits, then eight shift steps follow. Example: one
        // byte 0x01 from 0 gives 0x0100, which reaches 0x8000 after seven shifts, and the eighth
        // shift, with the top bit set, yields 0 ^ 0x1021 = 0x1021.
        for (int j = 0; j < size; j++)
        {
            crc ^= ((short) p[j] << 8);
            for (int i = 0; i < 8; i++) {
                crc = (short) ((0x8000 & crc) != 0 ? (short) (crc << 1) ^ 0x1021 : crc << 1);
            }
        }
        result = crc;
        return result;
    }

    /**
     * Device through which every firmware data read and write goes.
     */
    private ISensor m_device;
    private FW_DATA m_fwData;
    /**
     * Copy of the serial number made by the constructor, SGDEV_SN_LEN + 1 bytes long.
     */
    byte[] m_deviceSN;
    /**
     * Record version to write; it also picks the grid layout for Read(Point_[][]) and
     * Write(Point_[][]).
     */
    int m_fwVersionToWrite;
    /**
     * Last full raw record read by Read(FW_DATA_INTERNAL), which the checksum code slices.
     */
    byte[] buffer;


    /**
     * Short layout: 14 columns by 16 rows, the even-indexed points of the full 27 by 31 grid.
     */
    private static final int XPOINT_SHORT = 14;
    private static final int YPOINT_SHORT = 16;
    private static final int XPOINT = 27;
    private static final int YPOINT = 31;
    private static final int XBOX = 26;
    private static final int YBOX = 30;
    private static final int SGDEV_SN_LEN = 15;
    /**
     * These evaluate to 0x0100 (256) and 0x1000 (4096); reads compare with >=, so any version from
     * 0x1000 up counts as the full layout.
     */
    private static final int FW_DATA_VERSION_0100 = ((0x0001 << 8) | (0x0000 << 8) | (0x0000 << 4) | (0x0000 << 0));
    private static final int FW_DATA_VERSION_1000 = ((0x0001 << 12) | (0x0000 << 8) | (0x0000 << 4) | (0x0000 << 0));
    public static final int FW_DATA_VERSION_LATEST = FW_DATA_VERSION_1000;

    /**
     * Byte offsets of the header fields and body, each one following the previous field's length.
     */
    private static final int FW_DATA_INTERNAL_OFFSET_CHECKSUM = 0;

    private static final int FW_DATA_INTERNAL_OFFSET_SIZE = FW_DATA_INTERNAL_OFFSET_CHECKSUM + DataConversion.shortLength;

    private static final int FW_DATA_INTERNAL_OFFSET_VERSION = FW_DATA_INTERNAL_OFFSET_SIZE + DataConversion.shortLength;

    private static final int FW_DATA_INTERNAL_OFFSET_RESERVED = FW_DATA_INTERNAL_OFFSET_VERSION + DataConversion.shortLength;

    private static final int FW_DATA_INTERNAL_OFFSET_EXPOSURE_TIME = FW_DATA_INTERNAL_OFFSET_RESERVED + DataConversion.intLength;

    private static final int FW_DATA_INTERNAL_OFFSET_WINDOW = FW_DATA_INTERNAL_OFFSET_EXPOSURE_TIME + DataConversion.intLength;

    private static final int FW_DATA_INTERNAL_OFFSET_CROSS_POINTS = FW_DATA_INTERNAL_OFFSET_WINDOW + Fdu05FwData.SENSOR_WINDOW.length();

    /**
     * deviceSN must hold at least SGDEV_SN_LEN + 1 = 16 bytes, or the copy throws
     * ArrayIndexOutOfBoundsException; the first 16 go into a new array.
     */
    public Fdu06FwData(ISensor device, byte[] deviceSN, int fwVersion)
    {
        this.m_device = device;
        this.m_deviceSN = new byte[SGDEV_SN_LEN + 1];
        for (int i = 0; i < SGDEV_SN_LEN + 1; i++)
        {
            this.m_deviceSN[i] = deviceSN[i];
        }
        this.m_fwVersionToWrite = fwVersion;
        setM_fwData(new FW_DATA());
    }

    /**
     * Fixed-point value as a whole part plus hundredths of the same sign, e.g. 12 and 34 for
     * 12.34.
     */
    private static class DECIMAL_ {
        //fixed point
        short integer;
        byte fraction;   // 1 / 100

        public static int length() {
            return DataConversion.shortLength + DataConversion.byteLength;
        }
    };

    /**
     * One grid point as two fixed-point coordinates; the constructor allocates both so their
     * fields can be written at once.
     */
    private static class DECIMAL_POINT {
        DECIMAL_ x;
        DECIMAL_ y;

        public DECIMAL_POINT() {
            this.x = new DECIMAL_();
            this.y = new DECIMAL_();
        }

        public static int length() {
            return DECIMAL_.length() * 2;
        }
    };

    /**
     * Float grid point as FW_DATA holds it.
     */
    private static class Point_ {
        float x, y;

        public static int length() {
            return DataConversion.floatLength * 2;
        }
    };

    public static class SENSOR_WINDOW {
        short x, y, width, height;

        public static int length() {
            return DataConversion.shortLength * 4;
        }
    };

    /**
     * Header layout in field order: checksum, size, version, reserved.
     */
    private static class FW_DATA_INTERNAL_HEADER {
        short checksum;		/* CRC16 over the bytes after the checksum */
        short size;			/* # of bytes incl. checksum */
        short version;
        int reserved;

        public static int length() {
            return DataConversion.shortLength * 3 + DataConversion.intLength;
        }
    };

    /**
     * 16 x 14 record. hdr and window are static, so every instance shares them and each
     * construction replaces them.
     */
    private static class FW_DATA_INTERNAL_SHORT {
        int exposure_time;
        DECIMAL_POINT[][] cross_points;
        static SENSOR_WINDOW window;
        static FW_DATA_INTERNAL_HEADER hdr;

        private FW_DATA_INTERNAL_SHORT() {
            hdr = new FW_DATA_INTERNAL_HEADER();
            window = new SENSOR_WINDOW();
            int dimensions[] = new int[2];
            dimensions[0] = 16;
            dimensions[1] = 14;
            cross_points = (DECIMAL_POINT[][]) Array.newInstance(DECIMAL_POINT.class, dimensions);
            for (int i = 0; i < 16; i++)
            {
                for (int j = 0; j < 14; j++)
                {
                    cross_points[i][j] = new DECIMAL_POINT();
                }
            }
        }

        public static int length() {
            return FW_DATA_INTERNAL_HEADER.length() + DataConversion.intLength + SENSOR_WINDOW.length() + DECIMAL_POINT.length() * 16 * 14;
        }

    };

    /**
     * Full 31 x 27 record; hdr and window are static here too, so data.hdr and
     * FW_DATA_INTERNAL.hdr name the same object.
     */
    private static class FW_DATA_INTERNAL {
        int exposure_time;
        DECIMAL_POINT[][] cross_points;
        static SENSOR_WINDOW window;
        static FW_DATA_INTERNAL_HEADER hdr;

        private FW_DATA_INTERNAL() {
            hdr = new FW_DATA_INTERNAL_HEADER();
            window = new SENSOR_WINDOW();
            int dimensions[] = new int[2];
            dimensions[0] = 31;
            dimensions[1] = 27;
            cross_points = (DECIMAL_POINT[][]) Array.newInstance(DECIMAL_POINT.class, dimensions);
            for (int i = 0; i < 31; i++) {
                for (int j = 0; j < 27; j++) {
                    cross_points[i][j] = new DECIMAL_POINT();
                }
            }
        }
        /**
         * Record length used both for reading and for the size check: header, exposure time,
         * window, then 6 bytes for each of the 837 points.
         */
        public static int length() {
            return FW_DATA_INTERNAL_HEADER.length() + DataConversion.intLength + SENSOR_WINDOW.length() + DECIMAL_POINT.length() * 31 * 27;
        }

    };
    /**
     * Decoded record with float points, always 31 x 27, even when read from a 16 x 14 record.
     */
    public class FW_DATA {
        int exposure_time;
        int reserved;
        short version;
        SENSOR_WINDOW window = new SENSOR_WINDOW();
        Point_[][] cross_points;

        public FW_DATA()
        {
            int dimensions[] = new int[2];
            dimensions[0] = 31;
            dimensions[1] = 27;
            cross_points = (Point_[][])Array.newInstance(Point_.class, dimensions);
            for (int i = 0; i < 31; i++)
            {
                for (int j = 0; j < 27; j++)
                {
                    cross_points[i][j] = new Point_();
                }
            }
        };
        public int length() {
            return DataConversion.shortLength + DataConversion.intLength + DataConversion.intLength + SENSOR_WINDOW.length() + Point_.length() * 31 * 27;
        }
    };

    /**
     * Returns the same field as GetFwData.
     */
    public FW_DATA getM_fwData() {
        return m_fwData;
    }

    public void setM_fwData(FW_DATA m_fwData) {
        this.m_fwData = m_fwData;
    }
}
