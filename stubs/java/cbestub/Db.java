// Stand-in for the school's CBE exam server, written for the app's tests and tries, not the real server.
package cbestub;

import com.google.gson.Gson;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/** The contents of data.json: users, subjects, exams with their questions, rooms. */
class Db {
    String announcement = "";
    boolean testConnAllowed;
    List<User> users = new ArrayList<>();
    LinkedHashMap<String, String> subjects = new LinkedHashMap<>(), levels = new LinkedHashMap<>(), semesters = new LinkedHashMap<>();
    List<Exam> exams = new ArrayList<>();
    List<Room> rooms = new ArrayList<>();

    static class User { String id, password, name, type, dept, dbid; }

    /** kind: khusus, remedial or umum; start/end empty = not scheduled; submitDelay in minutes. */
    static class Exam {
        int id, remed, subject, level, sem, durasi, submitDelay, viewAfter;
        String kind, title, dept, start, end, token, owner;
        boolean offline, viewResult, viewKey, viewExp, viewSoal;
        double kkm;
        List<Q> soal = new ArrayList<>();
    }

    /** jenis: 1 PilihanGanda, 2 Essay, 3 PilihanKompleks, 4 SebabAkibat; tipe (essay): 1 text, 2 photo. */
    static class Q { int id, jenis, bobot, n, tipe; String text, key, exp; }

    static class Room { int id; String name; List<Slot> jadwal = new ArrayList<>(); }

    static class Slot { String date, time; int exam; }

    static Db load() throws IOException {
        InputStream in = Db.class.getResourceAsStream("/cbestub/data.json");
        if (in == null) {
            Path p = Paths.get("stubs/data.json");
            if (!Files.exists(p)) p = Paths.get("../stubs/data.json");
            in = Files.newInputStream(p);
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, Db.class);
        }
    }

    User user(String id) {
        for (User u : users) if (u.id.equalsIgnoreCase(id == null ? "" : id.trim())) return u;
        return null;
    }

    String subject(int id) { return subjects.getOrDefault("" + id, ""); }
}
