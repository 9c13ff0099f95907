package standin.cloud;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/**
 * What the cloud stand-in makes of stored files: thumbnails (the image scaled with ImageIO), the
 * preview server's PDF of a document (a PDF as it is; the text of a text file or of an Office
 * Open XML file; a picture on a page) and its single pages, and content types.
 */
final class CloudPreview {

    private CloudPreview() {
    }

    static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    static String contentType(String name) {
        String ext = ext(name);
        if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
        if (ext.equals("png")) return "image/png";
        if (ext.equals("gif")) return "image/gif";
        if (ext.equals("bmp")) return "image/bmp";
        if (ext.equals("pdf")) return "application/pdf";
        if (ext.equals("txt") || ext.equals("log") || ext.equals("csv")) return "text/plain; charset=UTF-8";
        if (ext.equals("html") || ext.equals("htm")) return "text/html; charset=UTF-8";
        if (ext.equals("mp4")) return "video/mp4";
        if (ext.equals("mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    static boolean isText(String name) {
        String ext = ext(name);
        return ext.equals("txt") || ext.equals("log") || ext.equals("csv") || ext.equals("xml")
                || ext.equals("json") || ext.equals("java") || ext.equals("md") || ext.equals("html")
                || ext.equals("htm");
    }

    /**
     * @return the image scaled down to fit width x height (never up), as JPEG; null when the file
     *         is no image ImageIO can read
     */
    static byte[] thumbnail(File file, int width, int height) throws IOException {
        BufferedImage src = ImageIO.read(file);
        if (src == null) {
            return null;
        }
        width = width > 0 ? width : 70;
        height = height > 0 ? height : 70;
        double scale = Math.min(1.0, Math.min((double) width / src.getWidth(), (double) height / src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "jpg", out);
        return out.toByteArray();
    }

    /** The whole document as a PDF, made from the stored file named name. */
    static byte[] toPdf(File file, String name) throws IOException {
        String ext = ext(name);
        if (ext.equals("pdf")) {
            return Files.readAllBytes(file.toPath());
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Document doc = new Document(PageSize.A4);
            PdfWriter.getInstance(doc, out);
            doc.open();
            BufferedImage image = ImageIO.read(file);
            if (image != null) {
                Image img = Image.getInstance(Files.readAllBytes(file.toPath()));
                img.scaleToFit(PageSize.A4.getWidth() - 72, PageSize.A4.getHeight() - 72);
                doc.add(img);
            } else {
                String text = isText(name) ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                        : officeText(file);
                if (text == null || text.trim().length() == 0) {
                    text = name + " (" + file.length() + " bytes): no text to show.";
                }
                for (String line : text.split("\n", -1)) {
                    doc.add(new Paragraph(line.length() == 0 ? " " : line));
                }
            }
            doc.close();
            return out.toByteArray();
        } catch (DocumentException e) {
            throw new IOException(e);
        }
    }

    private static final Pattern TEXT_RUN = Pattern.compile("<(?:w:t|a:t|t)(?:\\s[^>]*)?>([^<]*)</(?:w:t|a:t|t)>");
    private static final Pattern PARAGRAPH_END = Pattern.compile("</(?:w:p|a:p|si|row)>");

    /** The text of an Office Open XML file (docx, xlsx, pptx); null for anything else. */
    private static String officeText(File file) {
        ZipFile zip;
        try {
            zip = new ZipFile(file);
        } catch (IOException e) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String n = entry.getName();
                boolean wanted = n.equals("word/document.xml") || n.equals("xl/sharedStrings.xml")
                        || (n.startsWith("ppt/slides/slide") && n.endsWith(".xml"));
                if (!wanted) {
                    continue;
                }
                InputStream in = zip.getInputStream(entry);
                String xml = new String(readAll(in), StandardCharsets.UTF_8);
                in.close();
                xml = PARAGRAPH_END.matcher(xml).replaceAll("$0\u0000");
                for (String para : xml.split("\u0000")) {
                    Matcher m = TEXT_RUN.matcher(para);
                    StringBuilder line = new StringBuilder();
                    while (m.find()) {
                        line.append(unescape(m.group(1)));
                    }
                    if (line.length() > 0) {
                        sb.append(line).append('\n');
                    }
                }
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                zip.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
        return sb.toString();
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    static int pageCount(byte[] pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf);
        try {
            return reader.getNumberOfPages();
        } finally {
            reader.close();
        }
    }

    /** Page number page (from 1) of the PDF, as a PDF of its own. */
    static byte[] page(byte[] pdf, int page) throws IOException {
        PdfReader reader = new PdfReader(pdf);
        try {
            if (page < 1 || page > reader.getNumberOfPages()) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Document doc = new Document();
            PdfCopy copy = new PdfCopy(doc, out);
            doc.open();
            copy.addPage(copy.getImportedPage(reader, page));
            doc.close();
            return out.toByteArray();
        } catch (DocumentException e) {
            throw new IOException(e);
        } finally {
            reader.close();
        }
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** An HTML page showing the file: its text, its picture, or what it is. */
    static String viewPage(File file, String name, String rawUrl) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>").append(html(name))
                .append("</title></head><body><h3>").append(html(name)).append("</h3>");
        if (ImageIO.read(file) != null) {
            sb.append("<img style=\"max-width:100%\" src=\"").append(html(rawUrl)).append("\">");
        } else {
            String text = isText(name) ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    : officeText(file);
            if (text != null && text.trim().length() > 0) {
                sb.append("<pre style=\"white-space:pre-wrap\">").append(html(text)).append("</pre>");
            } else {
                sb.append("<p>").append(file.length()).append(" bytes. <a href=\"").append(html(rawUrl))
                        .append("\">Download</a></p>");
            }
        }
        sb.append("</body></html>");
        return sb.toString();
    }

    static byte[] read(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }
}
