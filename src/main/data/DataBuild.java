import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Build step: turns the readable data sources in src/main/data into the resources the game reads from
 * the class path root ("i", "p", "g<n>", "s", "l", "b0"). Run by Maven: java DataBuild.java <src> <out>.
 *
 * Table files (i.txt, b0.txt): "section byte|short|int <count>" starts a block of big-endian values,
 * zero-filled; "@<index> v v ..." sets values from that index on (following lines go on); "v*n" repeats v;
 * an index may be written as a sum, "@1415+620".
 * p.txt: one palette a line, RRGGBB colours for the indexes 1.. (index 0 is transparent).
 * g<n>.txt: one frame a line, "<width> <height> <palette> <colour index> [variant transforms...]",
 * a frame of one flat colour.
 * s.txt: one sound a line, "<type> <ms>": type 3 a silent WAV of that length, type 0 no bytes.
 * l.txt: "<index> <text>" a line; the 265 labels are written with writeUTF, missing ones empty. In the
 * text a backslash and "n" is a line break, a backslash, "u" and four hex digits one character (the
 * rich-text tags); a line starting with '#' is a comment.
 * '#' starts a comment in every other file.
 */
public class DataBuild {

	/**
	 * Every .txt file in src becomes one resource in out, named by its base name. Files of any
	 * other extension or name are skipped.
	 */
	public static void main(String[] args) throws IOException {
		File src = new File(args[0]), out = new File(args[1]);
		out.mkdirs();
		for (File f : src.listFiles()) {
			String name = f.getName();
			if (!name.endsWith(".txt")) continue;
			String base = name.substring(0, name.length() - 4);
			byte[] data;
			if (base.equals("i") || base.startsWith("b")) data = table(f);
			else if (base.equals("p")) data = palettes(f);
			else if (base.startsWith("g")) data = frames(f);
			else if (base.equals("s")) data = sounds(f);
			else if (base.equals("l")) data = labels(f);
			else continue;
			Files.write(new File(out, base).toPath(), data);
		}
	}

	static List<String[]> rows(File f) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			// A '#' anywhere ends the line, so no table, palette, frame or sound value can hold
			// one.
			int hash = line.indexOf('#');
			if (hash >= 0) line = line.substring(0, hash);
			line = line.trim();
			if (!line.isEmpty()) rows.add(line.split("\\s+"));
		}
		return rows;
	}

	static int num(String s) {
		// The search starts at 1 so a leading sign is left to parseInt. Sums split at the first
		// '+': "1415+620" gives 2035.
		int plus = s.indexOf('+', 1);
		if (plus > 0) return num(s.substring(0, plus)) + num(s.substring(plus + 1));
		// Hex goes through Long so values up to 0xFFFFFFFF are accepted and wrap into int, e.g.
		// 0xFFFFFFFF gives -1.
		return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
	}

	static byte[] table(File f) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String type = null;
		int[] values = null;
		int at = 0;
		for (String[] row : rows(f)) {
			int k = 0;
			if (row[0].equals("section")) {
				// The finished section is flushed before the next one starts, and sections follow
				// each other with no header. The first call writes nothing because type is still
				// null.
				write(out, type, values);
				type = row[1];
				values = new int[num(row[2])];
				at = 0;
				continue;
			}
			if (row[0].startsWith("@")) {
				// Rows without "@" go on from where the last row stopped. Writing past the
				// section's count throws.
				at = num(row[0].substring(1));
				k = 1;
			}
			for (; k < row.length; k++) {
				// "7*3" writes 7 three times; "7*0" writes nothing.
				String[] rep = row[k].split("\\*");
				int v = num(rep[0]), n = rep.length > 1 ? num(rep[1]) : 1;
				while (n-- > 0) values[at++] = v;
			}
		}
		write(out, type, values);
		return bytes.toByteArray();
	}

	/**
	 * A byte or short keeps only the low 8 or 16 bits of its value. Any type name other than byte
	 * or short is written as int.
	 */
	static void write(DataOutputStream out, String type, int[] values) throws IOException {
		if (type == null) return;
		for (int v : values) {
			if (type.equals("byte")) out.writeByte(v);
			else if (type.equals("short")) out.writeShort(v);
			else out.writeInt(v);
		}
	}

	static byte[] palettes(File f) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		List<String[]> rows = rows(f);
		out.writeByte(rows.size());
		for (String[] row : rows) {
			// The count includes the transparent index 0, which gets no colour entry: a line of 3
			// colours writes 4.
			out.writeByte(row.length + 1);
			for (String c : row) {
				int rgb = Integer.parseInt(c, 16);
				// RRGGBB to RGB565, e.g. FF8040 becomes 0xFC08.
				out.writeShort((rgb >> 8 & 0xf800) | (rgb >> 5 & 0x7e0) | (rgb >> 3 & 0x1f));
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * No frame count is written, so frames run on to the end of the file.
	 */
	static byte[] frames(File f) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String[] row : rows(f)) {
			int w = num(row[0]), h = num(row[1]), palette = num(row[2]), colour = num(row[3]);
			out.writeShort(w);
			out.writeShort(h);
			out.writeByte(palette);
			for (int p = 0; p < w * h; p++) out.writeByte(colour);
			out.writeByte(row.length - 4);
			for (int v = 4; v < row.length; v++) out.writeByte(num(row[v]));
		}
		return bytes.toByteArray();
	}

	static byte[] sounds(File f) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String[] row : rows(f)) {
			if (num(row[0]) != 3) continue;
			// 8 kHz, 8-bit mono PCM of silence
			int samples = 8 * num(row[1]);
			// WAV fields are little-endian, hence reverseBytes on the big-endian DataOutputStream.
			out.writeBytes("RIFF");
			// The RIFF size is the file length less the 8 bytes of "RIFF" and this field.
			out.writeInt(Integer.reverseBytes(36 + samples));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeInt(Integer.reverseBytes(8000));
			out.writeInt(Integer.reverseBytes(8000));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 8));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(samples));
			// 128 is the silent middle level of unsigned 8-bit PCM.
			for (int s = 0; s < samples; s++) out.writeByte(128);
		}
		return bytes.toByteArray();
	}

	static byte[] labels(File f) throws IOException {
		String[] labels = new String[265];
		Arrays.fill(labels, "");
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			// Only a leading '#' marks a comment, so '#' may appear inside label text. A later
			// line for the same index replaces an earlier one.
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			int space = line.indexOf(' ');
			// Indexes must be below 265. A line with no space sets an empty label.
			labels[num(space < 0 ? line : line.substring(0, space))] = space < 0 ? "" : unescape(line.substring(space + 1));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String l : labels) out.writeUTF(l);
		return bytes.toByteArray();
	}

	static String unescape(String text) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			if (c == '\\' && k + 1 < text.length() && text.charAt(k + 1) == 'n') {
				sb.append('\n');
				k++;
			} else if (c == '\\' && k + 5 < text.length() && text.charAt(k + 1) == 'u') {
				sb.append((char) Integer.parseInt(text.substring(k + 2, k + 6), 16));
				k += 5;
			} else sb.append(c);
		}
		return sb.toString();
	}
}
