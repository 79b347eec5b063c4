/*
 * Packs already-encoded video access units and ADTS audio frames into 188-byte transport packets
 * on the given stream. writeTables emits one PAT packet and one PMT packet; a reader finds the
 * media PIDs only through them. writeVideo and writeAudio each wrap a frame in one PES packet and
 * split it over as many transport packets as it needs, padding the last one through the adaptation
 * field. Each PID keeps its own continuity counter in a field, and all writes share one packet
 * buffer, so calls must not run concurrently.
 */
package com.gardenix.m3u8;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an MPEG-TS stream (ISO/IEC 13818-1) of one program: PAT and PMT, an H.264 video stream
 * (PID 0x100, which also carries the PCR) and an AAC (ADTS) audio stream (PID 0x101). Times are
 * in 90 kHz units.
 */
class TSWriter {
	static final int VIDEO_PID = 0x100;
	static final int AUDIO_PID = 0x101;
	private static final int PMT_PID = 0x1000;
	
	private final OutputStream out;
	private final boolean hasVideo;
	private final boolean hasAudio;
	/**
	 * Reused for every packet; it is reset to 0xFF before each fill, so any room left unused goes
	 * out as stuffing bytes.
	 */
	private final byte[] packet = new byte[188];
	/**
	 * Only the low 4 bits of each counter are written, so a counter wraps from 15 to 0 by masking
	 * and never needs resetting.
	 */
	private int patCounter, pmtCounter, videoCounter, audioCounter;
	
	TSWriter(OutputStream out, boolean hasVideo, boolean hasAudio) {
		this.out = out;
		this.hasVideo = hasVideo;
		this.hasAudio = hasAudio;
	}
	
	void writeTables() throws IOException {
		byte[] pat = new byte[] { 0x00, (byte) 0xB0, 0, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
				0x00, 0x01, (byte) (0xE0 | (PMT_PID >> 8)), (byte) PMT_PID, 0, 0, 0, 0 };
		writeSection(0, pat, patCounter++);
		
		int pcrPid = hasVideo ? VIDEO_PID : AUDIO_PID;
		int streams = (hasVideo ? 1 : 0) + (hasAudio ? 1 : 0);
		// The PMT has 12 header bytes up to program_info_length, 5 bytes per stream entry and 4
		// CRC bytes: with both streams that is 26 bytes, or a section length of 23.
		byte[] pmt = new byte[12 + streams * 5 + 4];
		pmt[0] = 0x02;
		pmt[1] = (byte) 0xB0;
		pmt[3] = 0x00;
		pmt[4] = 0x01;
		pmt[5] = (byte) 0xC1;
		pmt[8] = (byte) (0xE0 | (pcrPid >> 8));
		pmt[9] = (byte) pcrPid;
		pmt[10] = (byte) 0xF0;
		int p = 12;
		if (hasVideo) {
			// 0x1B: H.264
			p = putStream(pmt, p, 0x1B, VIDEO_PID);
		}
		if (hasAudio) {
			// 0x0F: AAC in ADTS
			putStream(pmt, p, 0x0F, AUDIO_PID);
		}
		writeSection(PMT_PID, pmt, pmtCounter++);
	}
	
	void writeVideo(byte[] data, long pts, long dts, boolean keyFrame) throws IOException {
		videoCounter = writePes(VIDEO_PID, 0xE0, data, pts, dts, true, keyFrame, videoCounter);
	}
	
	void writeAudio(byte[] data, long pts) throws IOException {
		// A dts of -1 writes no DTS field. Without video, each audio frame carries the PCR and is
		// flagged as a random access point.
		audioCounter = writePes(AUDIO_PID, 0xC0, data, pts, -1, !hasVideo, !hasVideo, audioCounter);
	}
	
	private static int putStream(byte[] pmt, int p, int type, int pid) {
		pmt[p] = (byte) type;
		pmt[p + 1] = (byte) (0xE0 | (pid >> 8));
		pmt[p + 2] = (byte) pid;
		pmt[p + 3] = (byte) 0xF0;
		pmt[p + 4] = 0x00;
		return p + 5;
	}
	
	private void writeSection(int pid, byte[] section, int counter) throws IOException {
		// The section length counts the bytes after the length field, CRC included: the 16-byte
		// PAT gives 13.
		int length = section.length - 3;
		section[1] = (byte) (0xB0 | (length >> 8));
		section[2] = (byte) length;
		// The CRC covers every byte before the last four, so the length bytes must already be set.
		int crc = crc32(section, section.length - 4);
		section[section.length - 4] = (byte) (crc >> 24);
		section[section.length - 3] = (byte) (crc >> 16);
		section[section.length - 2] = (byte) (crc >> 8);
		section[section.length - 1] = (byte) crc;
		java.util.Arrays.fill(packet, (byte) 0xFF);
		packet[0] = 0x47;
		packet[1] = (byte) (0x40 | (pid >> 8));
		packet[2] = (byte) pid;
		packet[3] = (byte) (0x10 | (counter & 0x0F));
		// pointer field
		packet[4] = 0;
		System.arraycopy(section, 0, packet, 5, section.length);
		out.write(packet);
	}
	
	/**
	 * Builds the whole PES packet in memory, then slices it into 184-byte packet payloads. Returns
	 * the counter after the last packet, which the caller stores.
	 */
	private int writePes(int pid, int streamId, byte[] data, long pts, long dts, boolean pcr, boolean randomAccess, int counter) throws IOException {
		boolean withDts = dts >= 0 && dts != pts;
		int headerLength = withDts ? 10 : 5;
		byte[] pes = new byte[9 + headerLength + data.length];
		pes[2] = 0x01;
		pes[3] = (byte) streamId;
		// PES_packet_length counts the bytes after itself: 3 flag and length bytes, the timestamps
		// and the payload.
		int pesLength = 3 + headerLength + data.length;
		// 0 (unbounded) is allowed for video only
		if (pesLength > 0xFFFF)
			pesLength = 0;
		pes[4] = (byte) (pesLength >> 8);
		pes[5] = (byte) pesLength;
		pes[6] = (byte) 0x80;
		pes[7] = (byte) (withDts ? 0xC0 : 0x80);
		pes[8] = (byte) headerLength;
		putTimestamp(pes, 9, withDts ? 3 : 2, pts);
		if (withDts)
			putTimestamp(pes, 14, 1, dts);
		System.arraycopy(data, 0, pes, 9 + headerLength, data.length);
		
		long pcrBase = withDts ? dts : pts;
		int pos = 0;
		boolean first = true;
		while (pos < pes.length) {
			boolean adaptation = first && (pcr || randomAccess);
			int base = adaptation ? 2 + (pcr ? 6 : 0) : 0;
			int remaining = pes.length - pos;
			// When the rest of the PES is short, the adaptation field grows to fill the packet. A
			// 100-byte PES with PCR gives afTotal 84, so 83 goes in the length byte and 100
			// payload bytes follow. A later 183-byte tail gives afTotal 1, which is a lone zero
			// length byte.
			int afTotal = remaining < 184 - base ? 184 - remaining : base;
			java.util.Arrays.fill(packet, (byte) 0xFF);
			packet[0] = 0x47;
			packet[1] = (byte) ((first ? 0x40 : 0) | (pid >> 8));
			packet[2] = (byte) pid;
			packet[3] = (byte) ((afTotal > 0 ? 0x30 : 0x10) | (counter & 0x0F));
			counter++;
			if (afTotal > 0) {
				packet[4] = (byte) (afTotal - 1);
				if (afTotal > 1) {
					int flags = 0;
					if (adaptation && randomAccess)
						flags |= 0x40;
					if (adaptation && pcr)
						flags |= 0x10;
					packet[5] = (byte) flags;
					if (adaptation && pcr) {
						packet[6] = (byte) (pcrBase >> 25);
						packet[7] = (byte) (pcrBase >> 17);
						packet[8] = (byte) (pcrBase >> 9);
						packet[9] = (byte) (pcrBase >> 1);
						// This byte holds the last PCR base bit, six reserved one bits and the top
						// bit of a zero extension; packet[11] holds the rest of the extension.
						packet[10] = (byte) (((pcrBase & 1) << 7) | 0x7E);
						packet[11] = 0;
					}
				}
			}
			int n = 184 - afTotal;
			System.arraycopy(pes, pos, packet, 4 + afTotal, n);
			pos += n;
			first = false;
			out.write(packet);
		}
		return counter;
	}
	
	private static void putTimestamp(byte[] b, int off, int prefix, long ts) {
		// The 33-bit timestamp is written after the 4-bit prefix as 3, 15 and 15 bits, each
		// followed by a marker bit of 1. The prefix is 2 for PTS alone, 3 for PTS before a DTS and
		// 1 for the DTS.
		b[off] = (byte) ((prefix << 4) | (((ts >> 30) & 0x07) << 1) | 1);
		b[off + 1] = (byte) (ts >> 22);
		b[off + 2] = (byte) ((((ts >> 15) & 0x7F) << 1) | 1);
		b[off + 3] = (byte) (ts >> 7);
		b[off + 4] = (byte) (((ts & 0x7F) << 1) | 1);
	}
	
	/**
	 * CRC-32/MPEG-2 of the PSI sections.
	 */
	static int crc32(byte[] data, int len) {
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= (data[i] & 0xFF) << 24;
			for (int k = 0; k < 8; k++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}
}
