/*
 * Stand-in for pdfium-android's PdfDocument: an open PDFBox document, and the meta data,
 * bookmark and link types that the PDF view library hands on. Java, not Kotlin: kotlinc finds
 * the nested classes that the library's class files name only in Java sources or class files.
 */
package com.shockwave.pdfium;

import android.graphics.RectF;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {
    final PDDocument document;

    PdfDocument(PDDocument document) {
        this.document = document;
    }

    public static class Meta {
        public final String title, author, subject, keywords, creator, producer;

        Meta(String title, String author, String subject, String keywords, String creator, String producer) {
            this.title = title;
            this.author = author;
            this.subject = subject;
            this.keywords = keywords;
            this.creator = creator;
            this.producer = producer;
        }
    }

    public static class Bookmark {
        public final String title;
        public final long pageIdx;
        public final List<Bookmark> children;

        Bookmark(String title, long pageIdx, List<Bookmark> children) {
            this.title = title;
            this.pageIdx = pageIdx;
            this.children = children;
        }
    }

    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }
}
