/*
 * Makes links.pdf (outline.pdf of PdfSamples plus, on page 1, a link to the named destination
 * "chapter4", a place on page 4) beside PdfSamples' files, then walks the PDF view library's jobs in
 * its example, printing the window and saving a picture after each: open, a freehand stroke, a
 * tap on the direct link to page 3 and one on the named link. Not run by the plain
 * test command:
 *   mvn -q test -Dtest=PdfLibRun -Dsamples=/tmp/pdflib
 */
package start;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.cylevex.pdf.lib.app.RenderView;
import com.cylevex.pdf.lib.example.PdfViewExample;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfLibRun {

    @Test
    public void run() throws Exception {
        String dir = System.getProperty("samples", "");
        if (dir.isEmpty() || dir.startsWith("$")) {
            System.out.println("PdfLibRun: give -Dsamples=FOLDER");
            return;
        }
        File links = write(new File(dir));
        PdfViewExample example = Robolectric.buildActivity(PdfViewExample.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(links))).setup().get();
        ShadowLooper.idleMainLooper();
        RenderView view = (RenderView) ((ViewGroup) ((ViewGroup) example.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(1);
        show(example, "open");
        view.setFreehand(true);
        touch(view, 1, 300, 2000, 1200, 2300);
        view.setFreehand(false);
        show(example, "freehand");
        touch(view, 1, 400, 960, 400, 960);
        show(example, "link");
        view.goToPage(1, null, true, true);
        ShadowLooper.idleMainLooper();
        touch(view, 1, 400, 1130, 400, 1130);
        show(example, "named-link");
    }

    private static void show(PdfViewExample example, String step) throws Exception {
        System.out.println("== " + step);
        StartRunner.show(example);
        Files.move(new File("target/start/PdfViewExample.png").toPath(),
                new File("target/start/PdfViewExample-" + step + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("   (saved as target/start/PdfViewExample-" + step + ".png)");
    }

    /** A touch from one place of a page to another (page coordinates, 300 dpi), in eight steps. */
    public static void touch(RenderView view, int page, int x1, int y1, int x2, int y2) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i <= 8; i++) {
            Point p = view.pageToView(page, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 8 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time + i * 20, action, p.x, p.y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Writes PdfSamples' files and links.pdf into dir; returns links.pdf. */
    public static File write(File dir) throws IOException {
        PdfSamples.write(dir);
        File links = new File(dir, "links.pdf");
        try (PDDocument doc = Loader.loadPDF(new File(dir, "outline.pdf"))) {
            PDPageXYZDestination place = new PDPageXYZDestination();
            place.setPage(doc.getPage(3));
            place.setLeft(0);
            place.setTop(400);
            PDDestinationNameTreeNode dests = new PDDestinationNameTreeNode();
            dests.setNames(Collections.<String, PDPageDestination>singletonMap("chapter4", place));
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            names.setDests(dests);
            doc.getDocumentCatalog().setNames(names);
            PDAnnotationLink link = new PDAnnotationLink();
            link.setRectangle(new PDRectangle(72, 560, 200, 20));
            link.setDestination(new PDNamedDestination("chapter4"));
            doc.getPage(0).getAnnotations().add(link);
            doc.save(links);
        }
        return links;
    }
}
