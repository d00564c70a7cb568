/*
 * Obtains a versioned binary record through an ISensor device and turns it into a FW_DATA object
 * with float cross points and defaults for fields that older versions lack. Read(boolean[]) calls
 * Read(FW_DATA, boolean[]), which calls the package-private Read(FW_DATA_INTERNAL). That innermost
 * Read sizes a byte buffer from the internal layout, hands it to the device and walks it with a
 * running offset. The middle Read converts the parsed record into the public form. The outer Read
 * copies the result into the stored m_fwData only on success. The raw buffer from the latest read
 * stays in a field for GetFwDataInternalBuffer.
 */
package ValdaTor.Driver;

public class Fdu08FwData {
	private static final int FW_DATA_VERSION = 3;
	
	private static final int FWDATA_DEFAULT_SHARPNESS_LEVEL = 6;
	private static final int FWDATA_DEFAULT_SHARPNESS_MIN = 10;
	private static final int FWDATA_DEFAULT_SHARPNESS_MAX = 30;
	
	private static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_POS = 200;
	private static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_LEVEL = 5;
	
	private static final int FWDATA_DEAULT_GAIN_VALUE = 8;

	/**
	 * A 30 by 40 box grid has 31 by 41 corner points, so XPOINT and YPOINT add one to each box
	 * count.
	 */
	private static final int XBOX = 30;
	private static final int YBOX = 40;

	private static final int XPOINT = XBOX + 1;
	private static final int YPOINT = YBOX + 1;

	private static final int BLC_NUM_OF_REGIONS = 16;
	private static final int SIZE_OF_BLEND_CURVE = 256;
	private static final int SGDEV_SN_LEN = 15;
	
	/**
	 * The background image is held as [width][height], so its 150 * 100 = 15000 bytes are indexed
	 * by x first.
	 */
	public static final int BACKGROUND_IMAGE_WIDTH = 150;
	public static final int BACKGROUND_IMAGE_HEIGHT = 100;	

	/**
	 * A fixed-point value read as a short integer part plus one byte of hundredths, giving three
	 * bytes in the layout the parser assumes.
	 */
	private static class DECIMAL_
	{
		short integer;
		byte fraction;
		
		public static int length(){
			return DataConversion.shortLength + DataConversion.byteLength;
		}
	}

	/**
	 * A point made of two DECIMAL_ values, x then y, taking six consecutive bytes in the buffer.
	 */
	private static class DECIMAL_POINT
	{
		DECIMAL_ x; 
		DECIMAL_ y;
		public DECIMAL_POINT(){
			x = new DECIMAL_();
			y = new DECIMAL_();
		}
		
		public static int length(){
			return DECIMAL_.length() * 2;
		}
	};

	/**
	 * Four shorts read from eight bytes at offsets 0, 2, 4 and 6 of the window block.
	 */
	public static class SENSOR_WINDOW
	{
		public SENSOR_WINDOW()
		{
		}

		short x;
		short y;
		short width;
		short height;

		public static int length(){
			return 4 * DataConversion.shortLength;
		}
	};

	/**
	 * The record exactly as parsed from the buffer; length() gives the buffer size, which always
	 * includes the version 2 and 3 tail fields whatever the stored version turns out to be.
	 */
	private class FW_DATA_INTERNAL
	{
		short version;
		int reserved;	
		SENSOR_WINDOW window;
		short[] offset_values;
		DECIMAL_POINT[][] cross_points;
		byte[][] background_image; 
		short exposure_time;
		short mean_value_blend;
		short checksum;
		byte[] blend_curve;
		
		SHARPNESS sharpness;
		LOWER_PART_ENHANCEMENT lower_part_enhancement;
		
		short gain_value;
		
		private FW_DATA_INTERNAL()
		{
			window = new SENSOR_WINDOW();
			offset_values 		= new short[BLC_NUM_OF_REGIONS];
			cross_points 		= new DECIMAL_POINT[YPOINT][XPOINT];
			for (int row = 0; row < YPOINT; row++)
			{
				for (int col = 0; col < XPOINT; col++)
				{
					cross_points[row][col] = new DECIMAL_POINT();
				}
			}

			background_image 	= new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];
			blend_curve = new byte[SIZE_OF_BLEND_CURVE];
			
			sharpness = new SHARPNESS();
			lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
		}
		
		/**
		 * The terms follow the parse order: version and reserved, window, 16 offsets, 41 * 31 =
		 * 1271 decimal points, 15000 image bytes, exposure and blend mean, 256 curve bytes,
		 * sharpness, enhancement, then gain and checksum.
		 */
		public int length(){			
			int len = DataConversion.shortLength + DataConversion.intLength; 
			len = len + SENSOR_WINDOW.length();
			
			len = len + DataConversion.shortLength * BLC_NUM_OF_REGIONS;
			len = len + DECIMAL_POINT.length() * YPOINT * XPOINT;
			len = len + DataConversion.byteLength * BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT; 
			
			len = len + DataConversion.shortLength + DataConversion.shortLength;			
			len = len + DataConversion.byteLength * SIZE_OF_BLEND_CURVE;

			len = len + SHARPNESS.length() + LOWER_PART_ENHANCEMENT.length();
			len = len + DataConversion.shortLength + DataConversion.shortLength;
			
			return len;
	    }
	};
	
	/**
	 * The converted cross point, stored as two floats.
	 */
	private static class Point_
	{
		float x;
		float y;
		public static int length(){
			return DataConversion.floatLength * 2;
		}
	}


	private static class SHARPNESS {
		byte level;
		byte min;
		byte max;
		
		public static int length(){
			return DataConversion.byteLength * 3;
		}
	};
	
	private static class LOWER_PART_ENHANCEMENT {
		short pos;
		byte level;		
		public static int length(){
			return DataConversion.byteLength + DataConversion.shortLength;
		}
	};
	
	/**
	 * The public form of the record, with the same fields as the internal one except that cross
	 * points are floats instead of integer-and-hundredths pairs.
	 */
	public class FW_DATA
	{		
		short version;
		int reserved;
		SENSOR_WINDOW window;
		short[] offset_values;
		Point_[][] cross_points;
		byte[][] background_image;
		short exposure_time;
		short mean_value_blend;
		short checksum;
		byte[] blend_curve;
		
		SHARPNESS sharpness;
		LOWER_PART_ENHANCEMENT lower_part_enhancement;
		short gain_value;
		
		public FW_DATA()
		{
			window = new SENSOR_WINDOW();
			offset_values 		= new short[BLC_NUM_OF_REGIONS];
			cross_points 		= new Point_[YPOINT][XPOINT];
			for (int row = 0; row < YPOINT; row++)
			{
				for (int col = 0; col < XPOINT; col++)
				{
					cross_points[row][col] = new Point_();
				}
			}

			background_image 	= new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];
			blend_curve = new byte[SIZE_OF_BLEND_CURVE];
			
			sharpness = new SHARPNESS();
			lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
		}

		/**
		 * Like the internal length but counts each cross point as two floats, so the result
		 * describes this converted form and differs from the buffer size.
		 */
		public int length(){			
			int len = DataConversion.shortLength + DataConversion.intLength; 
			len = len + SENSOR_WINDOW.length();
			
			len = len + DataConversion.shortLength * BLC_NUM_OF_REGIONS;
			len = len + Point_.length() * YPOINT * XPOINT;
			len = len + DataConversion.byteLength * BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT; 
			
			len = len + DataConversion.shortLength + DataConversion.shortLength;
			
			len = len + DataConversion.byteLength * SIZE_OF_BLEND_CURVE;

			len = len + SHARPNESS.length() + LOWER_PART_ENHANCEMENT.length();
			len = len + DataConversion.shortLength + DataConversion.shortLength;
			
			return len;
	    }
	};
	
	
	private ISensor m_device;

	byte[] m_deviceSN;
	byte[] buffer;

	/**
	 * Copies exactly the first 16 bytes of the serial number, so a shorter or null array throws
	 * here. A blank FW_DATA is installed so GetFwData returns a non-null object before any read.
	 */
	public Fdu08FwData(ISensor device, byte[] serialNumber)
	{
		m_device = device;
		m_deviceSN = new byte[16];
		for (int i = 0; i < 16; i++){
			m_deviceSN[i] = serialNumber[i];
		}
		setM_fwData(new FW_DATA());
	}

	/**
	 * Each coordinate becomes integer plus fraction / 100; for example 12 and 34 give 12.34.
	 * Because the fraction byte is signed, 12 and -5 give 11.95.
	 */
	private void ConvertToPoint(DECIMAL_POINT[][] ri, Point_[][] ro)
	{
		for (int row = 0; row < YPOINT; row++)
		{
			for (int col = 0; col < XPOINT; col++)
			{
				ro[row][col].x = ri[row][col].x.integer + ri[row][col].x.fraction / 100.0f;
				ro[row][col].y = ri[row][col].y.integer + ri[row][col].y.fraction / 100.0f;
			}
		}
	}
	
	/**
	 * Parses into a fresh object and only on success copies its fields into the stored m_fwData,
	 * so a failed read leaves the previous values in place. Arrays and the window are assigned by
	 * reference, not copied.
	 */
	public boolean Read(boolean[] error)
	{		
		FW_DATA fwData = new FW_DATA();
		
		boolean ret = Read(fwData, error);
		if(ret)
		{
			getM_fwData().version = fwData.version;
			getM_fwData().reserved = fwData.reserved;
			getM_fwData().window = fwData.window;
			getM_fwData().offset_values = fwData.offset_values;
			getM_fwData().cross_points = fwData.cross_points;
			getM_fwData().background_image = fwData.background_image;
			getM_fwData().exposure_time = fwData.exposure_time;
			getM_fwData().mean_value_blend = fwData.mean_value_blend;
			getM_fwData().blend_curve = fwData.blend_curve;
			getM_fwData().sharpness = fwData.sharpness;
			getM_fwData().lower_part_enhancement = fwData.lower_part_enhancement;
			getM_fwData().gain_value = fwData.gain_value;
			getM_fwData().checksum = fwData.checksum;
		}
		return ret;
	}
	
	/**
	 * The fields are copied even when the inner Read returns false, so on failure o holds whatever
	 * the fresh internal object contained. The error flag is only ever set to false, and only on
	 * success.
	 */
	public boolean Read(FW_DATA o, boolean[] error)
	{
		FW_DATA_INTERNAL result = new FW_DATA_INTERNAL();
		
		boolean ret = Read(result);
		
		o.version			= result.version;			
		o.window.x 			= result.window.x;
		o.window.y 			= result.window.y;
		o.window.width		= result.window.width;
		o.window.height		= result.window.height;

		for (int i = 0; i < BLC_NUM_OF_REGIONS; i++)
		{
			o.offset_values[i] = result.offset_values[i];
		}

		ConvertToPoint(result.cross_points, o.cross_points);


		// Each image column array is shared by reference with the internal object instead of being
		// copied element by element.
		for (int i = 0; i < result.background_image.length; i++)
		{			
			o.background_image[i] = result.background_image[i];
		}	
	
		o.exposure_time = result.exposure_time;
		o.mean_value_blend = result.mean_value_blend;
		o.checksum = result.checksum;

		for(int i = 0; i < result.blend_curve.length; i ++)
		{
			o.blend_curve[i] = result.blend_curve[i];
		}
			
		// Version 3 supplies every tail field. Version 2 lacks gain, which gets the default 8.
		// Anything lower, including a record left at zero by a failed read, gets all defaults.
		if (result.version >= 3)
		{
			o.sharpness.level = result.sharpness.level;
			o.sharpness.min = result.sharpness.min;
			o.sharpness.max = result.sharpness.max;
			o.lower_part_enhancement.pos = result.lower_part_enhancement.pos;
			o.lower_part_enhancement.level = result.lower_part_enhancement.level;			
			o.gain_value = result.gain_value;			
		}
		else if (result.version >= 2)
		{
			o.sharpness.level = result.sharpness.level;
			o.sharpness.min = result.sharpness.min;
			o.sharpness.max = result.sharpness.max;
			o.lower_part_enhancement.pos = result.lower_part_enhancement.pos;
			o.lower_part_enhancement.level = result.lower_part_enhancement.level;			
			o.gain_value = FWDATA_DEAULT_GAIN_VALUE;
		}
		else
		{			
			o.sharpness.level = FWDATA_DEFAULT_SHARPNESS_LEVEL;
			o.sharpness.min = FWDATA_DEFAULT_SHARPNESS_MIN;
			o.sharpness.max = FWDATA_DEFAULT_SHARPNESS_MAX;
			// The default position is stored as 200 - 256 = -56.
			o.lower_part_enhancement.pos = (short)(FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_POS - 256);
			o.lower_part_enhancement.level = FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_LEVEL;			
			o.gain_value = FWDATA_DEAULT_GAIN_VALUE;
		}

		if (ret && error != null)
		{
			error[0] = false;
		}

		return ret;
	}
	
	// Multi-byte fields are stored with their bytes in reverse order and are swapped before conversion.
	boolean Read(FW_DATA_INTERNAL o)
	{
		// A throwaway instance is built only to compute the buffer size, which is the same for
		// every call.
		int total_len = new FW_DATA_INTERNAL().length();
		buffer = new byte[total_len];

		// Any nonzero result from the device call ends the read with false before any parsing,
		// leaving o unchanged.
		long error = m_device.WriteFWData(buffer, total_len, false);
		if (error != 0)
			return false;
		
		// The offset advances block by block in the same order as the length() terms, so adding or
		// reordering a field requires changing both places.
		int off = 0;
		
		{
			byte[] temp = new byte[2];
			temp[0] = buffer[off + 1];
			temp[1] = buffer[off];
			o.version = DataConversion.toShort(temp);
			
			off += DataConversion.shortLength;
		}
		
		{
			byte[] temp = new byte[4];
			temp[0] = buffer[off + 3];
			temp[1] = buffer[off + 2];
			temp[2] = buffer[off + 1];
			temp[3] = buffer[off];
			o.reserved = DataConversion.toInt(temp);
			off += DataConversion.intLength;
		}
		
		{
			// The four window fields are read at fixed offsets from one base, and the offset is
			// advanced once afterwards.
			byte[] temp = new byte[2];
			temp[0] = buffer[off + 1];
			temp[1] = buffer[off];
			o.window.x = DataConversion.toShort(temp);
		}
		
		{
			byte[] temp = new byte[2];
			temp[0] = buffer[off + 3];
			temp[1] = buffer[off + 2];
			o.window.y = DataConversion.toShort(temp);
		}
		
		{
			byte[] temp = new byte[2];
			temp[0] = buffer[off + 5];
			temp[1] = buffer[off + 4];
			o.window.width = DataConversion.toShort(temp);
		}
		
		{
			byte[] temp = new byte[2];
			temp[0] = buffer[off + 7];
			temp[1] = buffer[off + 6];
			o.window.height = DataConversion.toShort(temp);
		}
		off += SENSOR_WINDOW.length();
		
		for(int i = 0; i < o.offset_values.length; i ++)
		{
			byte[] temp = new byte[2];
			temp[0] = buffer[off + 1 + i * 2];
			temp[1] = buffer[off + i * 2];
			o.offset_values[i] = DataConversion.toShort(temp);
		}
		off += o.offset_values.length * DataConversion.shortLength;
		
		// Each point reads x as a byte-swapped short at off with its fraction at off + 2, then y
		// at off + 3 with its fraction at off + 5.
		for(int y =0;y<YPOINT;y++)
		{
			for(int x = 0; x<XPOINT;x++)
			{
				{
					byte[] temp = new byte[2];
					temp[0] = buffer[off + 1];
					temp[1] = buffer[off];
					o.cross_points[y][x].x.integer = DataConversion.toShort(temp);
					o.cross_points[y][x].x.fraction = buffer[off + 2];
				}

				{
					byte[] temp = new byte[2];
					temp[0] = buffer[off + 3 + 1];
					temp[1] = buffer[off + 3];
					o.cross_points[y][x].y.integer = DataConversion.toShort(temp);
					o.cross_points[y][x].y.fraction = buffer[off + 3 + 2];
				}
						            		        				        
		        off += DECIMAL_POINT.length();
			}
		}
		
		// Bytes are consumed with y varying fastest, so each run of 100 bytes fills one x column.
		for(int x = 0;x<BACKGROUND_IMAGE_WIDTH;x++)
		{
			for(int y =0;y<BACKGROUND_IMAGE_HEIGHT;y++)
			{
				o.background_image[x][y] = buffer[off];
				off += DataConversion.byteLength;
			}
		}
		
		{
			byte[] temp = new byte[2];
			temp[0] = buffer[off + 1];
			temp[1] = buffer[off];
			o.exposure_time = DataConversion.toShort(temp);
			off += DataConversion.shortLength;
		}
		
		{
			byte[] temp = new byte[2];
			temp[0] = buffer[off + 1];
			temp[1] = buffer[off];
			o.mean_value_blend = DataConversion.toShort(temp);
			off += DataConversion.shortLength;
		}
						             
		for(int i = 0; i < o.blend_curve.length; i ++)
		{
			o.blend_curve[i] = buffer[off];
			off += DataConversion.byteLength;
		}
			
		// The sharpness and enhancement blocks are parsed only for version 2 or later. For older
		// versions these fields keep their zero initial values, and the middle Read replaces them
		// with defaults.
		if (o.version >= 2)
		{
			o.sharpness.level = buffer[off];
			o.sharpness.min = buffer[off + 1];
			o.sharpness.max = buffer[off + 2];
			off += SHARPNESS.length();
			
			{
				byte[] temp = new byte[2];
				temp[0] = buffer[off + 1];
				temp[1] = buffer[off];
				o.lower_part_enhancement.pos = DataConversion.toShort(temp);
			}
			o.lower_part_enhancement.level = buffer[off + 2];
			off += LOWER_PART_ENHANCEMENT.length();
		}
			
		// Gain and checksum appear only from version 3 on, so the checksum stays zero for older
		// records.
		if (o.version >= 3)
		{
			{
				byte[] temp = new byte[2];
				temp[0] = buffer[off + 1];
				temp[1] = buffer[off];
				o.gain_value = DataConversion.toShort(temp);
			}
			off += DataConversion.shortLength;			
			
			{
				byte[] temp = new byte[2];
				temp[0] = buffer[off + 1];
				temp[1] = buffer[off];
				o.checksum = DataConversion.toShort(temp);
			}
			off += DataConversion.shortLength;						
		}

		return true;
	}
	public FW_DATA GetFwData()
	{
		return getM_fwData();
	}
	
	/**
	 * Returns the raw bytes from the most recent read attempt, including one that failed after the
	 * device call. Before any read it returns null.
	 */
	public byte[] GetFwDataInternalBuffer()
	{
		return buffer;
	}
	
	private FW_DATA m_fwData;

	public FW_DATA getM_fwData() {
		return m_fwData;
	}

	public void setM_fwData(FW_DATA m_fwData) {
		this.m_fwData = m_fwData;
	}


}
