/*
 * Draws and drives a scroll bar on a Graphics surface: 6-pixel black buttons in two opposite
 * corners, a grey track between them, and a black thumb whose position and length scale value and
 * thumbSize from the min..max range onto the track. Touches become step or page scrolls sent to
 * listener, which must be set before handleTouch. setBounds places the bar and zeroes its range,
 * so update must give max a value different from min before painting, because paint divides by
 * max-min.
 */
import javax.microedition.lcdui.Graphics;

class Slider {
	private int orientation; // 0 = horizontal
	private int value;
	private int thumbSize;
	private int min, max, stepSize, pageSize;
	private int left, top, right, bottom, width, height;
	boolean enabled;
	CrozzCanvas listener;
	
	public Slider(int _orientation,
	  int _value, int _thumbSize, int _min, int _max) {
		orientation = _orientation;
		value = _value;
		thumbSize = _thumbSize;
		min = _min;
		max = _max;
		enabled = false;
		stepSize = 1;
		pageSize = 5;
	}
	
	void update(Graphics g,
	  int _value, int _thumbSize, int _min, int _max) {
		boolean changed = false;
		if (_value != value) { value = _value; changed=true; }
		if (_thumbSize != thumbSize) { thumbSize = _thumbSize; changed=true; }
		if (_min != min) { min = _min; changed=true; }
		if (_max != max) { max = _max; changed=true; }
		if (changed) {
			paint(g);
		}
	}
	
	void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(left, top, width, height);
		g.setColor(0x000000);
		g.fillRect(left, top, 6, 6);
		g.fillRect(right-6, bottom-6, 6, 6);
		g.setColor(0xC0C0C0); // light gray
		int HcellWidth=6*2;
		int range = ((orientation==0 ? width : height) - HcellWidth);
		// Example: width 112 gives range 100, and with min 0, max 50, value 10 and thumbSize 5
		// this yields start 20 and size 10.
		int start = (value-min)*range/(max-min);
		int size = thumbSize*range/(max-min);
		if (orientation==0) {
			g.fillRect(left+HcellWidth/2, top+2, range, 2);
			g.setColor(0);
			g.fillRoundRect(left+HcellWidth/2+start, top+1,
				size, 4, 4, 4);
		} else {
			g.fillRect(left+2, top+HcellWidth/2, 2, range);
			g.setColor(0);
			g.fillRoundRect(left+1, top+HcellWidth/2+start,
				4, size, 4, 4);
		}
	}
	
	void setBounds(int x0, int y0, int x1, int y1) {
		left = x0; right = x1; width = right - left;
		top  = y0; bottom = y1; height = bottom - top;
		// With the range zeroed, any non-zero values in the next update count as changes and cause
		// a repaint.
		max = 0;
		min = 0;
		thumbSize = 0;
		value = 0;
	}
	
	boolean contains(int x, int y) {
		return enabled && left<=x && x<=right && top<=y && y<=bottom; 
	}
	
	/**
	 * The top-left 6-pixel corner steps back and the bottom-right corner steps forward. Otherwise
	 * the half of the bar that was touched picks a page back or forward. Example: horizontal with
	 * left 0 and width 100, x = 30 gives -pageSize, which is -5.
	 */
	void handleTouch(int x, int y) {
		int whichWay;
		if (x<=left+6 && y<=top+6) whichWay = -stepSize;
		else if (x>=right-6 && y>=bottom-6) whichWay = +stepSize; 
		else if (orientation==0 ? x<=left + width/2 : y<=top + height/2)
			whichWay = -pageSize;
		else whichWay = pageSize;
		listener.scrollBy(orientation, whichWay, true);
	}
}
