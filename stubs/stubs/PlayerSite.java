/*
 * Stand-in for the rhythm game's player-data web site, which cannot be reached from the
 * development and CI machines. It is a small HTTP server on 127.0.0.1 that serves the pages the
 * app's HTML parsers read: the login page (sets the M573SSID session cookie), the profile page
 * playdata/index.html, the score list playdata/mu_top.html, the per-song detail page
 * playdata/mu_detail.html, the song catalogue music/index.html, song jackets (img_binary) and
 * generated PNGs for every other image the pages reference.
 *
 * Nothing is canned: every page is rendered from the data file given to the constructor (format
 * described at the top of stubs/site-data.tsv), which is re-read on every request so a test can
 * edit it between syncs. Only the JDK is used.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public final class PlayerSite {
    private static final String BASE = "/game/popn/popn29";
    private static final String PLAYDATA = BASE + "/playdata/";
    private static final String IMG = BASE + "/images/p/";
    private static final String LOGIN = "/gate/p/login.html";
    private static final String COOKIE = "M573SSID";
    private static final String[] CHARTS = {"big", "light", "normal", "hyper", "ex"};
    private static final String[] LABELS = {"BIG", "LIGHT", "NORMAL", "HYPER", "EX"};
    private static final int SCORE_PAGE = 20;
    private static final int MUSIC_PAGE = 25;

    private final Path dataFile;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private int port;

    /** A chart: f[0] is the level; a played chart has 14 fields (see the data file). */
    private record Chart(String[] f) {
        boolean played() { return f.length > 1; }
    }

    private record Song(String id, int version, String title, String genre, String artist, Chart[] charts) {}

    private record Data(int version, String[] profile, List<Song> songs) {
        Song song(String id) {
            for (Song s : songs) if (s.id.equals(id)) return s;
            return null;
        }
    }

    public PlayerSite(Path dataFile) {
        System.setProperty("java.awt.headless", "true");
        this.dataFile = dataFile;
    }

    /** Binds a free port the first time and the same port after stop(); returns the base URL. */
    public synchronized String start() throws IOException {
        if (server == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.createContext("/", this::handle);
            s.start();
            port = s.getAddress().getPort();
            server = s;
        }
        return "http://127.0.0.1:" + port + BASE;
    }

    /** Stops serving; connections are refused until start(). Session tokens are kept. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String loginUrl() {
        return "http://127.0.0.1:" + port + LOGIN;
    }

    public static void main(String[] args) throws IOException {
        PlayerSite site = new PlayerSite(Path.of(args.length > 0 ? args[0] : "stubs/site-data.tsv"));
        System.out.println("base  " + site.start());
        System.out.println("login " + site.loginUrl());
    }

    // ── Request handling ─────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals(LOGIN)) {
                // Any request to this path gets a fresh random session token, and no user name or
                // password is asked for or checked; the real site's login path expects credentials
                // before it sets its session cookie.
                String token = HexFormat.of().formatHex(bytes(16));
                tokens.add(token);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/");
                html(ex, 200, page("ログイン", true, "<p class=\"login_done\">ログインしました</p>"));
            } else if (path.equals(IMG + "img_binary.html")) {
                Song s = load().song(q.getOrDefault("no", ""));
                if (s == null) notFound(ex);
                else send(ex, 200, "image/png", png(64, 64, (s.id + s.title).hashCode()));
            } else if (path.endsWith(".png")) {
                // Every other PNG path, known or not, gets a generated 16×16 two-colour image
                // picked from the path's hash, so an image name the real site would not serve
                // still returns 200 here rather than 404.
                send(ex, 200, "image/png", png(16, 16, path.hashCode()));
            } else if (path.equals(BASE + "/music/index.html")) {
                html(ex, 200, catalogue(load(), intParam(q, "version", -1), intParam(q, "page", 0), loggedIn(ex)));
            } else if (path.equals(PLAYDATA + "index.html") || path.equals(PLAYDATA + "mu_top.html")
                    || path.equals(PLAYDATA + "mu_detail.html")) {
                if (!loggedIn(ex)) {
                    html(ex, 200, page("プレーデータ", false, "<div class=\"error_contents\"><p>ログインしてください。</p>"
                            + "<a href=\"" + LOGIN + "\">ログイン</a></div>"));
                    return;
                }
                Data d = load();
                String name = path.substring(PLAYDATA.length());
                if (name.equals("index.html")) html(ex, 200, profile(d));
                else if (name.equals("mu_top.html")) html(ex, 200, scoreList(d, intParam(q, "page", 0)));
                else {
                    Song s = d.song(q.getOrDefault("no", ""));
                    if (s == null) notFound(ex);
                    else html(ex, 200, detail(s));
                }
            } else {
                notFound(ex);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private boolean loggedIn(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && tokens.contains(kv[1])) return true;
            }
        }
        return false;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    private static int intParam(Map<String, String> q, String key, int fallback) {
        try {
            return Integer.parseInt(q.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void html(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        html(ex, 404, page("404 Not Found", false, "<p>ページが見つかりません。</p>"));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] png(int w, int h, int hash) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int main = hash & 0xFFFFFF;
        int band = (hash * 31 + 0x5A5A5A) & 0xFFFFFF;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) img.setRGB(x, y, y >= h * 2 / 3 ? band : main);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ── Data file ────────────────────────────────────────────────────────

    private Data load() {
        List<String> lines;
        try {
            lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dataFile + ": " + e);
        }
        int version = 0;
        String[] profile = null;
        List<Song> songs = new ArrayList<>();
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (f[0].equals("version") && f.length == 2) {
                version = Integer.parseInt(f[1].trim());
            } else if (f[0].equals("profile") && f.length == 13) {
                profile = f;
            } else if (f[0].equals("song") && f.length == 11) {
                Chart[] charts = new Chart[5];
                for (int i = 0; i < 5; i++) {
                    String c = f[6 + i];
                    String[] parts = c.split(":", -1);
                    if (c.equals("-")) continue;
                    if (parts.length != 1 && parts.length != 14) throw new IllegalArgumentException("line " + (n + 1) + ": bad chart " + c);
                    charts[i] = new Chart(parts);
                }
                songs.add(new Song(f[1], Integer.parseInt(f[2].trim()), f[3], f[4], f[5], charts));
            } else {
                throw new IllegalArgumentException(dataFile + " line " + (n + 1) + ": unrecognised line");
            }
        }
        if (profile == null) throw new IllegalArgumentException(dataFile + ": no profile line");
        return new Data(version, profile, songs);
    }

    // ── Pages ────────────────────────────────────────────────────────────

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, boolean loggedIn, String body) {
        return "<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title>\n"
                + "<script>var pageStatus = {\"login\":" + loggedIn + "};</script></head>\n"
                + "<body><div id=\"contents_container\">\n" + body + "\n</div></body></html>\n";
    }

    private static String detailLink(Song s) {
        return "<a href=\"" + PLAYDATA + "mu_detail.html?no=" + esc(s.id) + "\">" + esc(s.title) + "</a>";
    }

    /** Big, light, normal, hyper and ex cells: medal image, rank image, score. */
    private static String cells(Song s) {
        StringBuilder b = new StringBuilder();
        for (Chart c : s.charts) {
            String medal = "none", rank = "none", score = c == null ? "-" : "0";
            if (c != null && c.played()) {
                score = c.f[1];
                medal = c.f[2];
                rank = c.f[3];
            }
            b.append("<div><img src=\"../images/p/medal/meda_").append(esc(medal)).append(".png\"><img src=\"../images/p/medal/rank_")
                    .append(esc(rank)).append(".png\"><p>").append(esc(score)).append("</p></div>");
        }
        return b.toString();
    }

    private static String pageSelect(int pages, int current) {
        StringBuilder b = new StringBuilder("<div class=\"page_nav\"><select name=\"page_sl\">");
        for (int i = 0; i < pages; i++) {
            b.append("<option value=\"").append(i).append(i == current ? "\" selected>" : "\">").append(i + 1).append("</option>");
        }
        return b.append("</select></div>").toString();
    }

    private static String profile(Data d) {
        String[] p = d.profile;
        double cls = Double.parseDouble(p[4].trim());
        StringBuilder b = new StringBuilder("<div class=\"st_box\">\n");
        b.append("<div class=\"fpass_img\" style=\"background-image:url(../images/pass/fpass_")
                .append(Math.floorMod(p[2].hashCode(), 6)).append(".png)\"></div>\n<ul>\n");
        b.append("<li><p>プレーヤー名</p><div>").append(esc(p[1])).append("</div></li>\n");
        b.append("<li><p>ポプともID</p><div>").append(esc(p[2])).append("</div></li>\n");
        b.append("<li><p>キャラクター</p><div id=\"chara\"><img src=\"").append(IMG).append("chara/chara_")
                .append(Integer.toHexString(p[3].hashCode())).append(".png\"> ").append(esc(p[3])).append("</div></li>\n");
        b.append("<li><p>ポップンクラス</p><div id=\"popnclass\"><img src=\"").append(IMG).append("class/class_")
                .append((int) cls / 10).append(".png\"> ").append(esc(p[4].trim())).append("</div></li>\n");
        b.append("<li><p>超EXTRAランプ</p><div><img src=\"").append(IMG).append("lamp/exlamp_")
                .append((int) cls % 8).append(".png\"></div></li>\n");
        b.append("<li><p>各モードプレー数</p><div class=\"m_normal\">ノーマル</div><div>").append(esc(p[5]))
                .append("</div><div class=\"m_extra\">エキスパート</div><div>").append(esc(p[6]))
                .append("</div><div class=\"m_time10\">10分モード</div><div>").append(esc(p[7]))
                .append("</div><div class=\"m_time16\">16分モード</div><div>").append(esc(p[8])).append("</div></li>\n");
        b.append("<li><p>設定</p><div class=\"setting\">");
        for (String setting : p[10].split(";")) {
            String[] kv = setting.split("=", 2);
            if (kv[0].isBlank()) continue;
            String value = kv.length > 1 ? kv[1] : "";
            b.append("<dl><dt><img src=\"").append(IMG).append("setting/").append(esc(kv[0].trim())).append(".png\"></dt><dd>")
                    .append(value.startsWith("img:") ? "<img src=\"" + IMG + "setting/" + esc(value.substring(4)) + ".png\">" : esc(value))
                    .append("</dd></dl>");
        }
        b.append("</div></li>\n<li><p>最終プレー日時</p><div>").append(esc(p[9])).append("</div></li>\n</ul>\n</div>\n");
        b.append(chartTable(d, "re_title", "最近プレーした曲", p[11]));
        b.append(chartTable(d, "se_title", "ハイスコア上位の曲", p[12]));
        return page("プレーデータ", true, b.toString());
    }

    private static String chartTable(Data d, String titleClass, String title, String ids) {
        StringBuilder b = new StringBuilder("<div class=\"" + titleClass + "\">" + title + "</div>\n<ul class=\"st_tbl_r\">\n");
        b.append("<li class=\"st_th\"><div>No.</div><div>曲名</div>");
        for (String l : LABELS) b.append("<div>").append(l).append("</div>");
        b.append("</li>\n");
        int rank = 0;
        for (String id : ids.split(",")) {
            Song s = d.song(id.trim());
            if (s == null) continue;
            b.append("<li><div><p>").append(++rank).append("</p></div><div>").append(detailLink(s)).append("<p>")
                    .append(esc(s.genre)).append("</p></div>").append(cells(s)).append("</li>\n");
        }
        return b.append("</ul>\n").toString();
    }

    private static String scoreList(Data d, int page) {
        int pages = (d.songs.size() + SCORE_PAGE - 1) / SCORE_PAGE;
        StringBuilder b = new StringBuilder("<ul class=\"mu_list_table\">\n<li class=\"mu_head\"><div>曲名</div>");
        for (String l : LABELS) b.append("<div>").append(l).append("</div>");
        b.append("</li>\n");
        for (int i = page * SCORE_PAGE; page >= 0 && i < Math.min(d.songs.size(), (page + 1) * SCORE_PAGE); i++) {
            Song s = d.songs.get(i);
            b.append("<li><div>").append(detailLink(s)).append("<p>").append(esc(s.genre)).append("</p><p>")
                    .append(esc(s.artist)).append("</p></div>").append(cells(s)).append("</li>\n");
        }
        b.append("</ul>\n").append(pageSelect(pages, page));
        return page("楽曲データ", true, b.toString());
    }

    private static String detail(Song s) {
        StringBuilder b = new StringBuilder("<div class=\"mu_detail\"><h2>").append(esc(s.title)).append("</h2><p>")
                .append(esc(s.genre)).append(" / ").append(esc(s.artist)).append("</p>\n");
        String[] labels = {"クリア回数", "プレー回数", "FULL COMBO回数", "PERFECT回数", "ハイライト回数", "COOL", "GREAT", "GOOD", "BAD"};
        int[] fields = {5, 4, 6, 7, 8, 9, 10, 11, 12};
        for (int i = 0; i < 5; i++) {
            Chart c = s.charts[i];
            if (c == null) continue;
            b.append("<div id=\"").append(CHARTS[i]).append("\" class=\"mu_detail_tb\"><h3>").append(LABELS[i]).append("</h3><table>\n");
            for (int k = 0; k < labels.length; k++) {
                String v = c.played() ? esc(c.f[fields[k]]) + (k < 5 ? "回" : "") : "-";
                b.append("<tr><td>").append(labels[k]).append("</td><td class=\"play_value\">").append(v).append("</td></tr>\n");
            }
            b.append("</table>\n<div class=\"item_st\">");
            boolean any = false;
            for (String opt : c.played() ? c.f[13].split("/") : new String[0]) {
                if (opt.isBlank()) continue;
                b.append("<p>").append(esc(opt)).append("</p>");
                any = true;
            }
            b.append(any ? "" : "<p>オプション未保存</p>").append("</div></div>\n");
        }
        return page(s.title, true, b.append("</div>").toString());
    }

    private static String catalogue(Data d, int version, int page, boolean loggedIn) {
        List<Song> list = new ArrayList<>();
        for (Song s : d.songs) if (version == -1 || s.version == version) list.add(s);
        int pages = (list.size() + MUSIC_PAGE - 1) / MUSIC_PAGE;
        StringBuilder b = new StringBuilder("<div class=\"version_nav\"><select name=\"version\">");
        for (int v = -1; v <= d.version; v++) {
            if (v == 0) continue;
            b.append("<option value=\"").append(v).append(v == version ? "\" selected>" : "\">").append(v == -1 ? "全て" : v).append("</option>");
        }
        b.append("</select></div>\n<ul class=\"mu_list_table\">\n");
        for (int i = page * MUSIC_PAGE; page >= 0 && i < Math.min(list.size(), (page + 1) * MUSIC_PAGE); i++) {
            Song s = list.get(i);
            b.append("<li><img src=\"").append(IMG).append("img_binary.html?no=").append(esc(s.id)).append("\"></li>\n");
            b.append("<li><p>").append(esc(s.genre)).append("</p><p>").append(esc(s.title)).append("</p><p>")
                    .append(esc(s.artist)).append("</p></li>\n<li>");
            for (int k = 1; k < 5; k++) {
                Chart c = s.charts[k];
                b.append("<p data-d=\"").append(c == null ? "-" : esc(c.f[0])).append("\">").append(LABELS[k]).append("</p>");
            }
            b.append("</li>\n");
        }
        b.append("</ul>\n").append(pageSelect(pages, page));
        return page("楽曲リスト", loggedIn, b.toString());
    }
}
