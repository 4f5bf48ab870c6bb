package com.landeza.liveSnow;

import android.graphics.Bitmap;

/**
 * One flake: its bitmap, where its top left corner stands and how far it moves each frame.
 * SnowWallpaper sets a null graphic to mark a flake that left the screen.
 */
public class GraphicObject {

	private Bitmap _bitmap;
	private final Coordinates _coordinates = new Coordinates();
	private final Speed _speed = new Speed();

	public GraphicObject(Bitmap bitmap) {
		_bitmap = bitmap;
	}

	public Bitmap getGraphic() {
		return _bitmap;
	}

	public void setGraphic(Bitmap bitmap) {
		_bitmap = bitmap;
	}

	public Coordinates getCoordinates() {
		return _coordinates;
	}

	public Speed getSpeed() {
		return _speed;
	}

	/** Position in pixels on the surface. */
	public class Coordinates {
		private int _x = 0;
		private int _y = 0;

		public int getX() {
			return _x;
		}

		public void setX(int value) {
			_x = value;
		}

		public int getY() {
			return _y;
		}

		public void setY(int value) {
			_y = value;
		}
	}

	/**
	 * Pixels moved per frame on each axis; a direction of 1 adds them. A new flake falls straight
	 * down, 2 pixels a frame.
	 */
	public class Speed {
		private int _x = 0;
		private int _y = 2;
		private int _xDirection = 1;
		private int _yDirection = 1;

		public int getX() {
			return _x;
		}

		public int getY() {
			return _y;
		}

		public int getXDirection() {
			return _xDirection;
		}

		public int getYDirection() {
			return _yDirection;
		}
	}
}
