/*
 * Orders files by comparing their bare names with String.compareTo, which is case-sensitive and
 * compares character by character.
 */
package jp.co.quaralia.bluetooth;

import java.io.File;
import java.util.Comparator;

/**
 * ファイルを名前の順に並べる。ログのファイル名は「機器名_log_日時」なので、機器ごとに日時の順になる。
 */
final class FileNameComparator implements Comparator<File> {
	@Override
	public final int compare(File a, File b) {
		return a.getName().compareTo(b.getName());
	}
}
