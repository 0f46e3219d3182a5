/*
 * Merges several audio files into one MP4 container at a destination path given to the
 * constructor. ConcatAudios orders the inputs by last-modified time, oldest first, and parses each
 * with mp4parser. It gathers every sound track, joins them end to end in one AppendTrack, and
 * writes the built container over the destination file. It returns the destination file's bare
 * name on success. It returns null on null input, on any exception, or when the written file is
 * one byte or smaller.
 */
package com.selraRen.util;

import com.selraRen.log.Log;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Audio_util {




	/**
	 * Path of the output file, overwritten on each ConcatAudios call.
	 */
	private String dest_file_name = null;

	public Audio_util(String dest_name) {
		dest_file_name = dest_name;
	}

	public String ConcatAudios(final File... mp3Files) {

		String Resp_audio_name = null;

		if (mp3Files == null) {
			return Resp_audio_name;
		}

		File mergedFile = new File(dest_file_name);

		for (File fi : mp3Files) {
			Log.e("Mod dates", "" + fi.lastModified());
		}

		// Sorting by lastModified puts the oldest recording first, so the merged audio plays in
		// capture order; e.g. times 300, 100, 200 become 100, 200, 300.
		if (mp3Files.length > 1)
			Arrays.sort(mp3Files, new Comparator<File>() {

				public int compare(File object1, File object2) {
					return Long.valueOf(object1.lastModified()).compareTo(
							Long.valueOf(object2.lastModified()));
				}

			});

		for (File fi : mp3Files) {
			Log.e("Mod dates 2nd", "" + fi.lastModified());
		}

		FileOutputStream fos = null;
		try {

			if (!mergedFile.exists()) {
				mergedFile.createNewFile();
			}

			Movie[] movies = new Movie[mp3Files.length];
			for (int i = 0; i < mp3Files.length; i++) {
				movies[i] = MovieCreator.build(mp3Files[i].getAbsolutePath());
			}
			Movie finalMovie = new Movie();
			List<Track> audioTracks = new ArrayList<Track>();
			for (Movie m : movies) {
				for (Track track : m.getTracks()) {
					// Only tracks whose handler is the MP4 sound type are kept, so video or other
					// tracks in the inputs are dropped.
					if (track.getHandler().equals("soun")) {
						audioTracks.add(track);
					}
				}
			}
			finalMovie.addTrack(new AppendTrack(audioTracks
					.toArray(new Track[audioTracks.size()])));
			Container container = new DefaultMp4Builder().build(finalMovie);
			FileChannel fc = new RandomAccessFile(mergedFile, "rw")
					.getChannel();
			container.writeContainer(fc);
			// an older, longer file keeps no bytes past the merged output
			fc.truncate(fc.position());
			fc.close();

			if (mergedFile.exists()) {
				if (mergedFile.length() > 1) {
					// Only the name is returned, without its directory.
					Resp_audio_name = mergedFile.getName();
				}
			}

		} catch (Exception e) {
			Log.e("mp3Files main excpt", e.getMessage());

		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return Resp_audio_name;
	}

}
