/*
 * Part of the stand-in server (stubs/server): the client version check and the update file.
 * Data: data/client/version.txt, one tab-separated line
 *   version string (format of ConfigureManager.getSoftwareVersion), update type (1 optional,
 *   2 forced), file name in data/client/, text shown to the user
 * The file is served with Content-Length (the app's download needs it).
 */
package server;

import server.StubServer.Response;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MoreApi {
	static final String HOST = "http://mobile.epaper.example";
	static final String CLIENT = "/req/mncp/npdis/client/";

	static void register(StubServer s) {
		File dir = new File(s.data, "client");
		s.route("/req/mncp/npdis/ver.do", req -> {
			String[] v = version(dir);
			if (v == null) return Response.xml("<response result=\"1\"/>");
			File f = new File(dir, v[2]);
			return Response.xml("<response result=\"0\"><item title=\"" + StubServer.esc(v[0]) + "\" updateType=\""
					+ StubServer.esc(v[1]) + "\" href=\"" + HOST + CLIENT + StubServer.esc(v[2]) + "\" filesize=\""
					+ f.length() + "\" info=\"" + StubServer.esc(v[3]) + "\"/></response>");
		});
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.getName().endsWith(".apk")) {
				s.route(CLIENT + f.getName(), req -> StubServer.file(f, "application/vnd.android.package-archive", req));
			}
		}
	}

	static String[] version(File dir) throws IOException {
		File f = new File(dir, "version.txt");
		if (!f.isFile()) return null;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			String[] v = line.split("\t", -1);
			if (v.length >= 4) return v;
		}
		return null;
	}
}
