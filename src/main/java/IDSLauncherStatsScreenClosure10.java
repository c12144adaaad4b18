class IDSLauncherStatsScreenClosure10 implements Runnable {
	private final IDSLauncher.StatsScreen screen;
	IDSLauncherStatsScreenClosure10(IDSLauncher.StatsScreen statsScreen) {
		screen = statsScreen;
	}
	public void run() {
		screen.elapsedField.setText("Elapsed: " +
				(int)(System.currentTimeMillis()-IDSLauncher.start)/1000+"s");
	}
}
