/*
 * Checks that the committed R class agrees with the resource table the build packages. Every
 * R.type.name written in the main sources is collected by scanning their text. Every id field in
 * R's nested classes is then turned back into a name through Resources and compared with its own
 * type and field name. All mismatches are gathered and reported in a single failure message.
 */
package com.zensaro.teachers;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Guard: the committed R.java stays the compiled R, so each id it gives must name that resource in the
// package aapt builds (public.xml); each resource the main code names must be there.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class ResourceIdsMatchTest {

	@Test
	public void rJavaIdsNameTheirResources() throws Exception {
		Set<String> used = new HashSet<String>();
		// The lookbehind skips qualified forms such as android.R.id.content and names that merely
		// end in R, so only bare references count; R.id.title is stored as "id/title".
		Pattern ref = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				Matcher m = ref.matcher(new String(Files.readAllBytes(f), "UTF-8"));
				while (m.find()) used.add(m.group(1) + "/" + m.group(2));
			}
		}
		Resources res = RuntimeEnvironment.getApplication().getResources();
		List<String> bad = new ArrayList<String>();
		for (Class<?> type : R.class.getClasses()) {
			// Fields of styleable are index values and arrays, not resource ids, so they cannot be
			// resolved by name.
			if (type.getSimpleName().equals("styleable")) continue;
			for (Field f : type.getFields()) {
				String want = type.getSimpleName() + "/" + f.getName(), got = null;
				try {
					got = res.getResourceName(f.getInt(null));
					// Drops the package prefix up to the colon and turns dots into underscores, so
					// the resolved name has the same form as want.
					got = got.substring(got.indexOf(':') + 1).replace('.', '_');
				} catch (Resources.NotFoundException e) {
				}
				// An id that resolves to nothing fails only if the main code uses it; an id that
				// does resolve must resolve to exactly its own type and name.
				if (got == null ? used.contains(want) : !got.equals(want)) bad.add(want + " -> " + got);
			}
		}
		assertTrue(bad.toString(), bad.isEmpty());
	}
}
