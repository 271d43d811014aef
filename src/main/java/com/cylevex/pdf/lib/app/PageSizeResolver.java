/*
 * Resolves a link's destination, taken directly or looked up by name, into a page index and a
 * size. getPageIndex computes the index once and caches it, falling back to page 1 when no
 * destination was found. getSize reports the destination's scaled width and height and fills a
 * missing height from the document's page height.
 */
package com.cylevex.pdf.lib.app;

import com.cylevex.pdf.lib.pdf.Destination;
import com.cylevex.pdf.lib.pdf.Link;
import com.cylevex.pdf.lib.pdf.PdfDocument;
import com.cylevex.pdf.lib.pdf.PdfRef;
import com.cylevex.pdf.lib.render.IntPoint;

final class PageSizeResolver
{
    private Destination destination;
    /**
     * -1 means not yet computed; if the document lookup itself yields -1, the lookup repeats on
     * the next call.
     */
    private int pageIndex;

    private PdfDocument document;

    PageSizeResolver(final Link parsedUrl, final PdfDocument document)
    {
        this.document = document;
        pageIndex = -1;
        destination = parsedUrl.destination;

        if (destination == null) {
            String name = parsedUrl.destinationName;
            if (null != name) {
                destination = document.resolveDestination(name);
            }
        }
    }

    final int getPageIndex()
    {
        if (pageIndex == -1)
        {
            if(null == destination)
            {
                //No page index was resolved and no page size was resolved, so use page 1
                pageIndex = 1;
            }
            else {
                boolean isRefPage = destination.pageRef != null;
                if(isRefPage) {
                    PdfRef ref = destination.pageRef;
                    pageIndex = document.getPageNumber(ref);
                }
                else {
                    pageIndex = destination.pageNumber;
                }
            }
        }
        return pageIndex;
    }

    final IntPoint getSize()
    {
        // Destination sizes are multiplied by 100 and truncated, e.g. 1.257 becomes 125; a height
        // read from the document is not scaled.
        final int scaleFactor = 100;
        int width = 0;
        int height = 0;
        
        if(destination == null)
        {
            // A failed page-height lookup leaves height at 0, and width is always 0 on this
            // branch.
            try
            {
                height = document.getPageHeight(getPageIndex());
            }
            catch (Exception e)
            {
                //do nothing;
            }
        }
        else {
            width = (int) (destination.width * scaleFactor);
            height = (int) (destination.height * scaleFactor);

            // Falls back to the page height only when the destination has no height at all, not
            // when its given height is 0.
            if (height == 0 && !destination.hasHeight) {
                try {
                    height = document.getPageHeight(getPageIndex());
                } catch (Exception ex) {
                    //do nothing;
                }
            }
        }
        return new IntPoint(width, height);
    }

    final boolean hasSize()
    {
        return destination != null;
    }
}
