/*
 * Maps device model names to fixed screen sizes and navigation bar settings, with UNKNOWN as the
 * all-zero fallback.
 */
package sw.programme.endecloudserver.type;

public enum DeviceModel {
	UNKNOWN(0,0,false,0),
	RK25(480,800,true,1),
	RS51(720,1280,true,2),
	HERA51(720,1280,true,2),
	RK95(480,800,true,1),
	RS35(720,1440,false,0),
	RS36(720,1440,false,0),
	RK26(480,800,true,3),
	RS38(1080,2160,false,0);

	private final int screenWidth;
	private final int screenHeight;
	private final boolean navShown;
	private final int navVer;

	DeviceModel(int screenWidth,int screenHeight,boolean navShown, int navVer) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.navShown = navShown;
		this.navVer = navVer;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public boolean isNavShown() {
		return navShown;
	}

	/**
	 * Uppercases the name, then returns the first constant, in declaration order, whose name
	 * appears inside it; for example "rk25-x" gives RK25. A null name throws NullPointerException.
	 */
	public static DeviceModel getDeviceModel(String model) {
		model = model.toUpperCase();
		for(DeviceModel dm : DeviceModel.values()) {
			if(dm == UNKNOWN) {
				continue;
			}
			if(model.contains(dm.name())) {
				return dm;
			}
		}
		// Reached when no constant's name matches.
		return  UNKNOWN;
	}

	public int getNavVer() {
		return navVer;
	}
}
