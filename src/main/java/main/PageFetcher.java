package main;

/**
 * Stand-in: the page fetch step of a passport request. The request only ever holds none, so
 * nothing here runs.
 */
public class PageFetcher {
	public boolean finished;

	public void step() {
	}
}
