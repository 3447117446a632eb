// Stand-in for the school's CBE exam server, written for the app's tests and tries, not the real server.
package cbestub;

import static cbestub.CbeServer.*;

import cbestub.Db.*;
import com.google.gson.*;
import java.util.*;

/** Exam lists, sittings, answers, scoring, offline exams, results and the schedule. */
class Exams {
    /** One user's go at one exam. status: 0 in progress, 1 finished but an essay waits, 2 scored. */
    static class Sitting {
        int id, status, elapsed;
        Exam e;
        User u;
        boolean offline, downloaded, cancelled;
        Date finished, submitAfter;
        Map<Integer, List<String>> ans = new HashMap<>();
        Map<String, Object> result;
    }

    static final Map<Integer, Sitting> sittings = new LinkedHashMap<>();
    static int nextId = 5001;

    static Object handle(int st, Sess ss, JsonObject d) {
        switch (st) {
            case 208: return subjects(list("khusus", ss, d));
            case 209: return daftar(list("khusus", ss, d), ss);
            case 212: return subjects(list("remedial", ss, d));
            case 213: return daftar(list("remedial", ss, d), ss);
            case 210: d.addProperty("ViewDaftarUjian", 3); return pilihanUmum(list("umum", ss, d), ss);
            case 211: return daftar(list("umum", ss, d), ss);
            case 200: return ujianData(start(ss, d, false), ss);
            case 201: return soal(ss, d);
            case 202: return simpan(ss, d);
            case 203: own(ss, d, true).elapsed = num(d, "Elapsed"); return "OK";
            case 204: return finish(ss, d, false);
            case 206: return rooms();
            case 207: return jadwal(d);
            case 214: return rekapSubjects(ss, d);
            case 215: return rekapDaftar(ss, d);
            case 216: return hasil(done(ss, num(d, "IdUjianSerta")));
            case 218: return rekapLast(ss, d);
            case 507: return checkOffline(ss, d);
            case 508: return ujianData(start(ss, d, true), ss);
            case 509: return checkSubmit(ss, d);
            case 510: return finish(ss, d, true);
            case 515: own(ss, d, false).downloaded = true; return "OK";
            case 516: return cancel(ss, d);
            default: throw new No("State tidak dikenal: " + st);
        }
    }

    // ---- helpers ----

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static boolean scheduled(Exam e) { return e.start != null && !e.start.isEmpty(); }

    /** IdJadwalUjian: 0 not scheduled, the exam id inside its window, minus the id outside it. */
    static int jadwalId(Exam e) {
        if (!scheduled(e)) return 0;
        Date now = new Date();
        return now.before(parse(e.start)) || now.after(parse(e.end)) ? -e.id : e.id;
    }

    static Exam exam(JsonObject d) {
        int r = num(d, "IdRemedUjian"), id = num(d, "IdUjian");
        for (Exam e : db.exams) if (r != 0 ? e.remed == r : e.id == id && e.remed == 0) return e;
        throw new No("Ujian tidak ditemukan");
    }

    /** The user's latest sitting of this exam that was not cancelled, or null. */
    static Sitting active(User u, Exam e) {
        Sitting a = null;
        for (Sitting s : sittings.values()) if (s.u == u && s.e == e && !s.cancelled) a = s;
        return a;
    }

    static int status(User u, Exam e) {
        Sitting s = active(u, e);
        return s == null ? -1 : s.status;
    }

    static boolean isDone(int status) { return status == 1 || status == 2; }

    /** This user's sitting named by Data.IdUjianSerta; open = still in progress and not cancelled. */
    static Sitting own(Sess ss, JsonObject d, boolean open) {
        Sitting s = sittings.get(num(d, "IdUjianSerta"));
        if (s == null || s.u != ss.u) throw new No("Data ujian peserta tidak ditemukan");
        if (open && (s.cancelled || s.status != 0)) throw new No("Ujian " + s.e.title + " sudah berakhir");
        return s;
    }

    static Sitting done(Sess ss, int id) {
        Sitting s = sittings.get(id);
        if (s == null || s.u != ss.u || !isDone(s.status)) throw new No("Hasil ujian tidak ditemukan");
        return s;
    }

    static String owner(Exam e) {
        User u = db.user(e.owner);
        return u == null ? "" : u.name;
    }

    static String pengujian(Exam e) {
        return e.kind.equals("umum") ? "Ujian Umum" : e.kind.equals("remedial") ? "Ujian Remedial" : "Ujian Khusus";
    }

    static int pengujianId(Exam e) { return e.kind.equals("umum") ? 1 : e.kind.equals("khusus") ? 2 : 3; }

    /** A number as display text: 70 rather than 70.0. */
    static String text(double d) { return d == (long) d ? "" + (long) d : "" + d; }

    static int tipe(Q q) { return q.jenis == 2 ? q.tipe : 0; }

    // ---- exam lists ----

    /** Exams of a kind that this user may see, filtered as the request asks. */
    static List<Exam> list(String kind, Sess ss, JsonObject d) {
        int v = num(d, "ViewDaftarUjian"), mode = num(d, "UjianMode"), p = num(d, "IdPelajaran"),
            t = num(d, "IdTingkat"), sem = num(d, "IdSemester");
        String dep = str(d, "Departemen");
        List<Exam> r = new ArrayList<>();
        for (Exam e : db.exams) {
            if (!e.kind.equals(kind) || !kind.equals("umum") && ss.siswa() && !e.dept.equals(ss.u.dept)) continue;
            if (dep != null && !dep.isEmpty() && !dep.equals(e.dept)) continue;
            if (mode == 2 && !e.offline || p > 0 && e.subject != p || t > 0 && e.level != t || sem > 0 && e.sem != sem) continue;
            boolean done = isDone(status(ss.u, e));
            if (v == 0 && !scheduled(e) || v == 1 && done || v == 2 && !done) continue;
            r.add(e);
        }
        return r;
    }

    static Map<String, String> subjects(List<Exam> l) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Exam e : l) m.put("" + e.subject, db.subject(e.subject));
        return m;
    }

    static List<Object> daftar(List<Exam> l, Sess ss) {
        List<Object> r = new ArrayList<>();
        for (Exam e : l) {
            Sitting s = active(ss.u, e);
            r.add(m("IdUjian", e.id, "IdUjianSerta", s == null ? 0 : s.id, "IdJadwalUjian", jadwalId(e), "IdRemedUjian", e.remed,
                "StatusUjian", s == null ? -1 : s.status, "Judul", e.title, "Pelajaran", db.subject(e.subject),
                "JadwalInfo", scheduled(e) ? e.start + "\ns/d " + e.end : "Tidak terjadwal",
                "UjianInfo", e.title + "\nDurasi: " + (e.durasi > 0 ? e.durasi + " menit" : "tidak ada") + "\nJumlah soal: " + e.soal.size(),
                "JumlahSoal", e.soal.size(), "UjianOfflineDownloadStatus", s != null && s.downloaded ? 1 : 0));
        }
        return r;
    }

    /** 210: staff get {dept:{idPelajaran:name}}, students {dept:[{IdPelajaran, Pelajaran, DcTingkat, DcSemester, ..}]}. */
    @SuppressWarnings("unchecked")
    static Object pilihanUmum(List<Exam> l, Sess ss) {
        Map<String, Map<String, Object>> g = new LinkedHashMap<>();
        for (Exam e : l) {
            Map<String, Object> dm = g.computeIfAbsent(e.dept, k -> new LinkedHashMap<>());
            if (!ss.siswa()) { dm.put("" + e.subject, db.subject(e.subject)); continue; }
            Map<String, Object> x = (Map<String, Object>) dm.computeIfAbsent("" + e.subject, k -> m("IdPelajaran", e.subject,
                "Pelajaran", db.subject(e.subject), "DcTahunAjaran", new LinkedHashMap<>(), "DcTingkat", new LinkedHashMap<>(), "DcSemester", new LinkedHashMap<>()));
            ((Map<String, Object>) x.get("DcTingkat")).put("" + e.level, db.levels.getOrDefault("" + e.level, "" + e.level));
            ((Map<String, Object>) x.get("DcSemester")).put("" + e.sem, db.semesters.getOrDefault("" + e.sem, "" + e.sem));
        }
        if (!ss.siswa()) return g;
        Map<String, Object> r = new LinkedHashMap<>();
        g.forEach((k, v) -> r.put(k, new ArrayList<>(v.values())));
        return r;
    }

    // ---- taking an exam ----

    /** Why this user may not start this exam now, or null. */
    static String refusal(Sess ss, Exam e, boolean offline) {
        Sitting s = active(ss.u, e);
        if (offline && !e.offline) return "Ujian " + e.title + " tidak dapat dikerjakan offline";
        if (e.soal.isEmpty()) return "Belum tersedia soal untuk ujian " + e.title;
        if (s != null && isDone(s.status) && !(e.kind.equals("umum") && !offline)) return e.title + " sudah dikerjakan";
        if (jadwalId(e) < 0) return "Ujian " + e.title + " di luar jadwal (" + e.start + " s/d " + e.end + ")";
        if (offline && s != null && s.downloaded) return "Soal " + e.title + " sudah di download";
        return null;
    }

    /** 200 (online) and 508 (offline): resume this user's open sitting or make a new one. */
    static Sitting start(Sess ss, JsonObject d, boolean offline) {
        Exam e = exam(d);
        String no = refusal(ss, e, offline);
        if (no != null) throw new No(no);
        Sitting s = sittings.get(num(d, "IdUjianSerta"));
        if (s == null || s.u != ss.u || s.e != e || s.cancelled || s.status != 0) s = active(ss.u, e);
        if (s == null || s.status != 0) {
            s = new Sitting();
            s.id = nextId++;
            s.e = e;
            s.u = ss.u;
            for (Q q : e.soal) s.ans.put(q.id, new ArrayList<>());
            sittings.put(s.id, s);
        }
        s.offline = offline;
        if (offline) {
            if (s.submitAfter == null) s.submitAfter = new Date(System.currentTimeMillis() + e.submitDelay * 60000L);
        }
        return s;
    }

    static Map<String, Object> ujianData(Sitting s, Sess ss) {
        Exam e = s.e;
        boolean sch = scheduled(e);
        Map<String, Object> info = m("UserId", ss.u.id.toUpperCase(), "UserName", ss.u.name, "IdUjianSerta", s.id,
            "IdJadwalUjian", jadwalId(e), "IdPengujian", pengujianId(e),
            "Pengujian", pengujian(e), "IdUjian", e.id, "Judul", e.title, "Pemilik", owner(e), "IdPemilik", e.owner,
            "Pelajaran", db.subject(e.subject), "UserType", ss.siswa() ? 1 : 2, "StatusPengujian", e.kind.equals("umum") ? 0 : 1, "IdPelajaran", e.subject,
            "Keterangan", "", "Durasi", e.durasi, "ViewResult", e.viewResult, "ViewKey", e.viewKey, "ViewExp", e.viewExp,
            "ViewSoal", e.viewSoal, "DtStartTime", sch ? e.start : null, "DtEndTime", sch ? e.end : null,
            "StartTime", sch ? minute(parse(e.start)) : 0, "EndTime", sch ? minute(parse(e.end)) : 0,
            "RandomSoal", false, "RandomJwb", false, "NSoal", e.soal.size(), "Elapsed", s.elapsed,
            "JBenar", 0, "JSalah", 0, "JEssay", 0, "TotalNilai", 0, "TotalBobot", 0, "Nilai", 0, "SkalaNilai", 100,
            "NilaiKkm", e.kkm, "IdRemedUjian", e.remed, "NFollow", 0, "JadwalStatus", sch ? 1 : 0, "AllowOffline", e.offline ? 1 : 0,
            "AllowPrint", false, "ServerTime", fmt(new Date()), "UjianToken", s.offline ? md5(e.token) : "",
            "SubmitDate", s.offline ? fmt(s.submitAfter) : "", "NoSubmitDate", 0, "UjianMode", s.offline ? 2 : 1,
            "IdUjianRemed", e.remed, "StatusUjian", s.status, "ViewAfter", e.viewAfter);
        List<Integer> ls = new ArrayList<>();
        Map<String, Object> dcSoal = new LinkedHashMap<>(), dcJawab = new LinkedHashMap<>();
        for (Q q : e.soal) {
            ls.add(q.id);
            dcSoal.put("" + q.id, m("Urutan", "" + ls.size(), "Jenis", q.jenis, "Hasil", 0, "IdTema", 0, "IdIndikator", 0,
                "IdKategori", 0, "Nilai", 0, "BobotB", q.bobot, "BobotS", 0, "NJawaban", q.n, "SoalGabungJawaban", false, "Penjelasan", ""));
            dcJawab.put("" + q.id, m("Jawaban", s.ans.get(q.id), "TipeData", tipe(q)));
        }
        return m("Info", info, "LsSoalUjian", ls, "DcSoalUjian", dcSoal, "DcJawaban", dcJawab, "DcKunci", new LinkedHashMap<>());
    }

    static Q question(Sitting s, int id) {
        for (Q q : s.e.soal) if (q.id == id) return q;
        throw new No("Soal " + id + " tidak ada di ujian " + s.e.title);
    }

    /** 201: the question as LoadSoalData with its images drawn from its text. */
    static Object soal(Sess ss, JsonObject d) {
        Sitting s = own(ss, d, false);
        Q q = question(s, num(d, "IdSoal"));
        Exam e = s.e;
        String exp = q.exp != null ? q.exp : q.key != null ? "Kunci: " + q.key : "Pembahasan menyusul";
        return m("IdSoal", q.id, "Soal", Img.png(q.text, 400, 200), "SoalThumb", Img.png(q.text, 100, 50),
            "Penjelasan", Img.png(exp, 400, 200), "NJawaban", q.n, "Tingkat", db.levels.getOrDefault("" + e.level, ""),
            "Semester", db.semesters.getOrDefault("" + e.sem, ""), "Pelajaran", db.subject(e.subject), "Tema", "", "Indikator", "",
            "Kategori", "", "Departemen", e.dept, "Bobot", q.bobot, "Jenis", q.jenis, "JenisEssay", tipe(q), "SoalGabungJawaban", 0,
            "IdTingkat", e.level, "IdSemester", e.sem, "IdPelajaran", e.subject, "IdTema", 0, "IdIndikator", 0, "IdKategori", 0);
    }

    static List<String> strings(JsonElement a) {
        List<String> l = new ArrayList<>();
        if (a != null && a.isJsonArray()) for (JsonElement x : a.getAsJsonArray()) l.add(x.isJsonNull() ? "" : x.getAsString());
        return l;
    }

    /** 202: store one answer. */
    static Object simpan(Sess ss, JsonObject d) {
        Sitting s = own(ss, d, true);
        Q q = question(s, num(d, "IdSoal"));
        s.ans.put(q.id, strings(d.get("Jawaban")));
        return "Jawaban tersimpan";
    }

    /** 204 and 510: take the answers in UjianData, score the sitting and reply CountResultUjianData. */
    static Object finish(Sess ss, JsonObject d, boolean offline) {
        Sitting s = own(ss, d, false);
        if (s.cancelled) throw new No("Ujian " + s.e.title + " telah dibatalkan");
        if (s.result != null) return s.result;
        if (offline && s.submitAfter != null && new Date().before(s.submitAfter))
            throw new No("Jawaban ujian " + s.e.title + " baru dapat dikirim mulai " + fmt(s.submitAfter));
        JsonObject u = obj(str(d, "UjianData"));
        JsonObject dc = u.has("DcJawaban") && u.get("DcJawaban").isJsonObject() ? u.getAsJsonObject("DcJawaban") : new JsonObject();
        for (Q q : s.e.soal) {
            JsonElement j = dc.get("" + q.id);
            if (j != null && j.isJsonObject() && j.getAsJsonObject().has("Jawaban")) s.ans.put(q.id, strings(j.getAsJsonObject().get("Jawaban")));
        }
        JsonObject info = u.has("Info") && u.get("Info").isJsonObject() ? u.getAsJsonObject("Info") : new JsonObject();
        s.elapsed = Math.max(s.elapsed, num(info, "Elapsed"));
        int benar = 0, salah = 0;
        double nilai = 0, bobot = 0;
        boolean wait = false;
        List<Object> ls = new ArrayList<>();
        for (Q q : s.e.soal) {
            List<String> a = s.ans.get(q.id);
            String key = q.key == null ? "" : q.key;
            int hasil = 0;
            bobot += q.bobot;
            if (q.jenis == 2) wait = true;
            else if (!a.isEmpty() && a.get(0).trim().equalsIgnoreCase(key)) { hasil = 1; benar++; nilai += q.bobot; }
            else { hasil = -1; salah++; }
            ls.add(m("IdSoal", q.id, "JenisSoal", q.jenis, "TipeDataJawaban", tipe(q),
                "Nilai", hasil == 0 ? "-" : hasil == 1 ? "" + q.bobot : "0", "ChoiceOrder", "", "Hasil", hasil,
                "Jawaban", a, "Kunci", key.isEmpty() ? new ArrayList<>() : Collections.singletonList(key)));
        }
        s.status = wait ? 1 : 2;
        s.finished = new Date();
        s.result = m("StatusUjian", s.status, "JumlahBenar", benar, "JumlahSalah", salah, "TotalNilai", nilai,
            "TotalBobot", bobot, "Nilai", bobot == 0 ? 0 : Math.round(nilai / bobot * 10000) / 100.0, "SkalaNilai", 100, "LsHasilSoal", ls);
        return s.result;
    }

    // ---- offline ----

    static Object checkOffline(Sess ss, JsonObject d) {
        Exam e = exam(d);
        String no = refusal(ss, e, true);
        return Arrays.asList(no == null ? "1" : "0", no == null ? "Download soal " + e.title + " untuk ujian offline?" : no);
    }

    static Object checkSubmit(Sess ss, JsonObject d) {
        Sitting s = sittings.get(num(d, "IdUjianSerta"));
        if (s == null || s.u != ss.u || s.cancelled)
            return Arrays.asList("DEL", "Ujian ini sudah dibatalkan atau tidak ada di server. Hapus dari perangkat.");
        if (s.submitAfter != null && new Date().before(s.submitAfter))
            return Arrays.asList("SOON", "Jawaban ujian " + s.e.title + " baru dapat dikirim mulai " + fmt(s.submitAfter));
        return Arrays.asList("OK", "Jawaban ujian " + s.e.title + " dapat dikirim");
    }

    static Object cancel(Sess ss, JsonObject d) {
        Sitting s = own(ss, d, false);
        if (isDone(s.status)) throw new No("Ujian " + s.e.title + " sudah selesai");
        s.cancelled = true;
        return "Ujian " + s.e.title + " dibatalkan";
    }

    // ---- results ----

    static List<Sitting> results(Sess ss, JsonObject d) {
        int b = num(d, "Bulan"), y = num(d, "Tahun"), p = num(d, "IdPelajaran"), j = d.has("JenisUjian") ? num(d, "JenisUjian") : -1;
        List<Sitting> r = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        for (Sitting s : sittings.values()) {
            if (s.u != ss.u || !isDone(s.status)) continue;
            c.setTime(s.finished);
            if (b > 0 && c.get(Calendar.MONTH) + 1 != b || y > 0 && c.get(Calendar.YEAR) != y || p > 0 && s.e.subject != p) continue;
            if (j == 0 && !s.e.kind.equals("umum") || j == 1 && s.e.kind.equals("umum")) continue;
            r.add(s);
        }
        return r;
    }

    static Object rekapSubjects(Sess ss, JsonObject d) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Sitting s : results(ss, d)) m.put("" + s.e.subject, db.subject(s.e.subject));
        return m;
    }

    static double nilai(Sitting s) { return ((Number) s.result.get("Nilai")).doubleValue(); }

    static String warna(Sitting s) { return s.status == 1 ? "#F1C40F" : nilai(s) >= s.e.kkm ? "#27B185" : "#E74C3C"; }

    static Object rekapDaftar(Sess ss, JsonObject d) {
        List<Object> r = new ArrayList<>();
        for (Sitting s : results(ss, d)) {
            boolean v = s.e.viewResult;
            String n = v ? text(nilai(s)) : "?";
            r.add(m("IdUjianSerta", s.id, "IdUjian", s.e.id, "IdUjianRemed", s.e.remed, "StatusUjian", s.status,
                "Warna", v ? warna(s) : "#FFFFFF", "Judul", s.e.title, "Info", pengujian(s.e) + " - " + db.subject(s.e.subject),
                "Status", s.status == 1 ? "Tunggu verifikasi essay" : "Selesai", "Tanggal", fmt(s.finished), "TanggalSort", fmt(s.finished),
                "Waktu", "" + s.elapsed, "Nilai", n, "NilaiKkm", text(s.e.kkm),
                "Hasil", !v ? "-" : s.status == 1 ? n + "\nTunggu" : nilai(s) >= s.e.kkm ? n + "\nTuntas" : n + "\nBelum tuntas",
                "SkalaNilai", "100", "JBenar", v ? "" + s.result.get("JumlahBenar") : "?", "JSalah", v ? "" + s.result.get("JumlahSalah") : "?"));
        }
        return r;
    }

    static Object hasil(Sitting s) {
        Exam e = s.e;
        Map<String, Object> r = s.result;
        return m("IdUjianSerta", s.id, "IdJadwalUjian", jadwalId(e), "IdPengujian", pengujianId(e), "IdUjian", e.id, "IdRemedUjian", e.remed,
            "UserId", s.u.id.toUpperCase(), "StatusUjian", s.status, "StatusPengujian", e.kind.equals("umum") ? 0 : 1, "JumlahBenar", r.get("JumlahBenar"),
            "JumlahSalah", r.get("JumlahSalah"), "Nilai", r.get("Nilai"), "TotalNilai", r.get("TotalNilai"), "TotalBobot", r.get("TotalBobot"),
            "SkalaNilai", 100, "Tanggal", fmt(s.finished), "Pengujian", pengujian(e), "Judul", e.title, "Pelajaran", db.subject(e.subject),
            "IdPelajaran", e.subject, "Waktu", s.elapsed, "NSoal", e.soal.size(),
            "DateDiff", (System.currentTimeMillis() - s.finished.getTime()) / 86400000f, "ViewResult", e.viewResult,
            "ViewKey", e.viewKey, "ViewExp", e.viewExp, "ViewSoal", e.viewSoal, "ViewAfter", e.viewAfter, "LsHasilSoal", r.get("LsHasilSoal"));
    }

    /** 218: rows [No, IdUjianSerta, Judul, Tanggal, Nilai, Warna, Waktu], newest first, Page from 1. */
    static Object rekapLast(Sess ss, JsonObject d) {
        List<Sitting> all = results(ss, new JsonObject());
        Collections.reverse(all);
        int n = Math.max(1, num(d, "NRowPerPage")), p = Math.max(1, num(d, "Page"));
        List<Object> rows = new ArrayList<>();
        for (int i = (p - 1) * n; i < Math.min(all.size(), p * n); i++) {
            Sitting s = all.get(i);
            boolean v = s.e.viewResult;
            rows.add(Arrays.asList("" + (i + 1), "" + s.id, s.e.title + "<br>" + db.subject(s.e.subject), fmt(s.finished),
                v ? text(nilai(s)) : "?", v ? warna(s) : "#FFFFFF", s.elapsed + " menit"));
        }
        return rows;
    }

    // ---- schedule ----

    static Object rooms() {
        Map<String, String> m = new LinkedHashMap<>();
        for (Room r : db.rooms) m.put("" + r.id, r.name);
        return m;
    }

    /** 207: one row per week (Senin..Minggu) of the month; a day cell lists that day's exams in the room. */
    static Object jadwal(JsonObject d) {
        int b = num(d, "Bulan"), y = num(d, "Tahun"), room = num(d, "IdRuang");
        if (b < 1 || b > 12) throw new No("Bulan tidak valid");
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, b - 1, 1);
        int off = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7, days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        String[] names = {"Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu"};
        List<Object> rows = new ArrayList<>();
        for (int w = 0; w * 7 - off < days; w++) {
            Map<String, String> info = new LinkedHashMap<>();
            for (int k = 0; k < 7; k++) {
                int day = w * 7 + k - off + 1;
                StringBuilder t = new StringBuilder(day >= 1 && day <= days ? "" + day : "");
                String date = String.format("%04d-%02d-%02d", y, b, day);
                for (Room r : db.rooms)
                    for (Slot sl : r.jadwal)
                        if ((room == 0 || r.id == room) && sl.date.equals(date) && t.length() > 0)
                            for (Exam e : db.exams) if (e.id == sl.exam) t.append("\n").append(sl.time).append(" ").append(e.title).append(room == 0 ? " (" + r.name + ")" : "");
                info.put(names[k], t.toString());
            }
            rows.add(m("Week", w + 1, "Info", info));
        }
        return rows;
    }
}
