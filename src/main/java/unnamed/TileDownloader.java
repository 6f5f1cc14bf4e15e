/*
 * Background thread that fetches tile images over HTTP one at a time. enqueue adds tiles under
 * this object's lock and notifies. run waits on that lock while the queue is empty, pops one tile,
 * downloads it outside the lock, then passes it to MapCanvas.onTileLoaded. When traffic is shown,
 * each tile is queued after a placeholder copy with map type 7.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class TileDownloader extends Thread {
	private ObjectList queue = new ObjectList();

	private boolean running = true;

	private MapCanvas canvas;

	public TileDownloader(MapCanvas canvas) {
		this.canvas = canvas;

	}

	public final void run() {
		TileSource tile;
		Log.sync();
		try {
			while (running) {
				synchronized (this) {
					// The emptiness check repeats after every wakeup, and interrupts are
					// swallowed.
					while (queue.isEmpty()) {
						try {
							wait();
						} catch (InterruptedException ie) {

						}
					}
					tile = (TileSource) queue.pop();
				}
				if (tile == null) {
					continue;
				}

				// Downloading outside the lock leaves enqueue and clearQueue free during network
				// I/O.
				downloadTile(tile);
				// hand the tile to the canvas
				this.canvas.onTileLoaded(tile);

			}
			Log.info("HttpMap", "> stop running");
		} catch (Exception e) {

			Log.info("HttpMap", "run stop running ...");
		}
	}

	/**
	 * Tiles already popped by run are still downloaded and delivered.
	 */
	public final synchronized void clearQueue() {
		Log.sync();
		queue.clear();
	}

	public final synchronized void enqueue(TileSource tile) {
		new StringBuffer("> enqueue - url: ").append(tile.getUrl()).toString();
		Log.sync();
		if (canvas.mapController.trafficVisible) {

			// queue a placeholder copy (map type 7) ahead of the real tile
			MapTile placeholder = ((MapTile) tile).copy();
			placeholder.mapType = 7;
			queue.add(placeholder);
		}
		queue.add(tile);
		notify();
	}

	/**
	 * Reads the whole body into memory and decodes it as an image on HTTP 200; any other status
	 * calls resetImage. Errors are logged and not rethrown. The finally block closes the stream
	 * and connection on every path.
	 */
	private static void downloadTile(TileSource tile) {
		new StringBuffer("> downloadObject - url: ").append(tile.getUrl()).toString();
		Log.sync();
		HttpConnection connection = null;
		InputStream is = null;
		try {

			// create connection
			String url = tile.getUrl();
			connection = (HttpConnection) Connector.open(url);
			// setup GET request
			connection.setRequestMethod(HttpConnection.GET);

			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				is = connection.openInputStream();
				ByteArrayOutputStream incoming = new ByteArrayOutputStream();
				int ch;
				while ((ch = is.read()) != -1) {
					incoming.write(ch);
				}
				// get bytes back
				byte[] imageData = incoming.toByteArray();

				// free resources
				incoming.close();
				is.close();

				// create image
				tile.setImage(Image.createImage(imageData, 0, imageData.length));

			} else {

				// no tile for this request
				tile.resetImage();

			}

			// we're done. cleanup
			connection.close();

		} catch (Exception ex) {
			Log.error("HttpMap", new StringBuffer("> downloadObject").append(ex).toString());
		} finally {
			try {
				if (is != null) {
					is.close();
				}

				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) {
				Log.error("HttpMap", new StringBuffer("> downloadObject").append(ex).toString());
				ex.printStackTrace();
			}

		}

		return;
	}

}
