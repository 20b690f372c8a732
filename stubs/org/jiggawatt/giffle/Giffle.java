/*
 * Stand-in for the Gifflen NDK GIF encoder (org.jiggawatt.giffle), which no registry serves. It
 * takes the calls that GIFTool.renderFramesUsingGifflen makes and writes the animated GIF through
 * the JDK's javax.imageio GIF writer.
 */
package org.jiggawatt.giffle;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class Giffle {

	private static final String FORMAT = "javax_imageio_gif_image_1.0";

	private ImageWriter writer;
	private ImageOutputStream out;
	private int width, height, numColors, frameDelay;
	private boolean first;

	/**
	 * Opens filename for an animated GIF of width x height, each frame shown frameDelay hundredths
	 * of a second with at most numColors colours. Returns 0, or -1 when the file can't be written.
	 */
	public int Init(String filename, int width, int height, int numColors, int quality, int frameDelay) {
		this.width = width;
		this.height = height;
		this.numColors = numColors;
		this.frameDelay = frameDelay;
		first = true;
		try {
			File file = new File(filename);
			file.delete();
			out = ImageIO.createImageOutputStream(file);
			if (out == null) {
				return -1;
			}
			writer = ImageIO.getImageWritersByFormatName("gif").next();
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	/**
	 * Adds one frame of ARGB pixels, row by row.
	 */
	public void AddFrame(int[] pixels) {
		BufferedImage image = indexed(pixels);
		try {
			IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
			IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(FORMAT);

			IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
			control.setAttribute("disposalMethod", "none");
			control.setAttribute("userInputFlag", "FALSE");
			control.setAttribute("transparentColorFlag", "FALSE");
			control.setAttribute("delayTime", Integer.toString(frameDelay));
			control.setAttribute("transparentColorIndex", "0");
			root.appendChild(control);

			if (first) {
				// NETSCAPE2.0 with a loop count of 0: play forever
				IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
				IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
				app.setAttribute("applicationID", "NETSCAPE");
				app.setAttribute("authenticationCode", "2.0");
				app.setUserObject(new byte[] { 1, 0, 0 });
				apps.appendChild(app);
				root.appendChild(apps);
				first = false;
			}
			meta.setFromTree(FORMAT, root);
			writer.writeToSequence(new IIOImage(image, null, meta), null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends the GIF and closes the file.
	 */
	public void Close() {
		try {
			writer.endWriteSequence();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		writer.dispose();
	}

	/**
	 * The frame as an indexed image: its own colours while there are at most numColors of them,
	 * otherwise colours with ever fewer bits per channel until they fit.
	 */
	private BufferedImage indexed(int[] pixels) {
		int mask = 0;
		LinkedHashSet<Integer> colors = new LinkedHashSet<Integer>();
		for (int bits = 0; bits < 8; bits++) {
			mask = (0xFF << bits) & 0xFF;
			mask = (mask << 16) | (mask << 8) | mask;
			colors.clear();
			for (int p : pixels) {
				colors.add(p & mask);
				if (colors.size() > numColors) {
					break;
				}
			}
			if (colors.size() <= numColors) {
				break;
			}
		}

		int size = Math.max(colors.size(), 2);
		byte[] r = new byte[size], g = new byte[size], b = new byte[size];
		HashMap<Integer, Integer> index = new HashMap<Integer, Integer>();
		for (int c : colors) {
			int i = index.size();
			index.put(c, i);
			r[i] = (byte) (c >> 16);
			g[i] = (byte) (c >> 8);
			b[i] = (byte) c;
		}

		IndexColorModel model = new IndexColorModel(8, size, r, g, b);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, model);
		byte[] data = new byte[width * height];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (int) index.get(pixels[i] & mask);
		}
		image.getRaster().setDataElements(0, 0, width, height, data);
		return image;
	}

}
