package app.drawing;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.Xml;

import androidx.core.graphics.PathParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the SVG library that the app carries under app.drawing (its document class; not served by
 * any registry). A small SVG reader: svg, g, path, rect, circle, ellipse, line, polygon and polyline with
 * fill, stroke, opacity, style and transform. It records the document into a Picture and calls the
 * {@link PictureDrawer} hooks as it draws: drawBackground with the document's bounds first, drawElement
 * with each shape's id and paint before the shape is drawn (the hook may change the paint), drawLabel after
 * it, drawBorder last.
 */
public final class c {
    private static final class Shape {
        String id;
        Path path;
        Paint fill;
        Paint stroke;
    }

    private final List<Shape> shapes = new ArrayList<>();
    private final RectF bounds = new RectF();
    private final Matrix viewMatrix = new Matrix();
    private PictureDrawer drawer;

    private c() {
    }

    /** Reads the document from a raw resource. */
    public static c t(Resources resources, int id) {
        try (InputStream in = resources.openRawResource(id)) {
            byte[] data = new byte[4096];
            int n;
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            while ((n = in.read(data)) > 0) {
                out.write(data, 0, n);
            }
            return u(new String(out.toByteArray(), "UTF-8"));
        } catch (java.io.IOException e) {
            throw new PictureException(e);
        }
    }

    /** Reads the document from its text. */
    public static c u(String text) {
        c document = new c();
        try {
            document.parse(text);
        } catch (Exception e) {
            throw new PictureException(e);
        }
        return document;
    }

    /** Sets the hooks that the next drawings call. */
    public void y(PictureDrawer drawer) {
        this.drawer = drawer;
    }

    /** Draws the document into a new picture and returns it as a drawable. */
    public android.graphics.drawable.PictureDrawable p() {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(Math.max(1, (int) Math.ceil(bounds.width())),
                Math.max(1, (int) Math.ceil(bounds.height())));
        if (drawer != null) {
            drawer.drawBackground(canvas, new RectF(bounds));
        }
        canvas.save();
        canvas.concat(viewMatrix);
        for (Shape shape : shapes) {
            draw(canvas, shape, shape.fill);
            draw(canvas, shape, shape.stroke);
        }
        canvas.restore();
        if (drawer != null) {
            drawer.drawBorder(canvas, new RectF(bounds));
        }
        picture.endRecording();
        return new PictureWrapper(picture, new RectF(bounds)).createDrawable();
    }

    private void draw(Canvas canvas, Shape shape, Paint paint) {
        if (paint == null) {
            return;
        }
        Paint p = new Paint(paint);
        Path path = shape.path;
        if (drawer != null) {
            RectF shapeBounds = new RectF();
            path.computeBounds(shapeBounds, true);
            path = drawer.drawElement(shape.id, path, shapeBounds, canvas, new RectF(bounds), p);
        }
        if (path != null) {
            canvas.drawPath(path, p);
            if (drawer != null) {
                drawer.drawLabel(shape.id, path, canvas, p);
            }
        }
    }

    private void parse(String text) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(text));
        ArrayDeque<Map<String, String>> styles = new ArrayDeque<>();
        ArrayDeque<Matrix> matrices = new ArrayDeque<>();
        styles.push(new HashMap<String, String>());
        matrices.push(new Matrix());
        boolean root = true;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.END_TAG) {
                styles.pop();
                matrices.pop();
                continue;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            Map<String, String> attrs = new HashMap<>();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            String style = attrs.get("style");
            if (style != null) {
                for (String part : style.split(";")) {
                    int colon = part.indexOf(':');
                    if (colon > 0) {
                        attrs.put(part.substring(0, colon).trim(), part.substring(colon + 1).trim());
                    }
                }
            }
            Map<String, String> inherited = new HashMap<>(styles.peek());
            for (String key : new String[] {"fill", "stroke", "stroke-width", "fill-opacity", "stroke-opacity", "opacity"}) {
                if (attrs.containsKey(key)) {
                    inherited.put(key, attrs.get(key));
                }
            }
            Matrix matrix = new Matrix(matrices.peek());
            String transform = attrs.get("transform");
            if (transform != null) {
                matrix.preConcat(parseTransform(transform));
            }
            styles.push(inherited);
            matrices.push(matrix);
            String name = parser.getName();
            if (root) {
                root = false;
                readRoot(attrs);
                continue;
            }
            Path path = shapePath(name, attrs);
            if (path != null) {
                path.transform(matrix);
                Shape shape = new Shape();
                shape.id = attrs.get("id");
                shape.path = path;
                shape.fill = paint(inherited, "fill", Paint.Style.FILL, "#000000");
                shape.stroke = paint(inherited, "stroke", Paint.Style.STROKE, "none");
                shapes.add(shape);
            }
        }
    }

    private void readRoot(Map<String, String> attrs) {
        float width = number(attrs.get("width"), -1);
        float height = number(attrs.get("height"), -1);
        String box = attrs.get("viewBox");
        if (box != null) {
            float[] v = numbers(box);
            if (v.length == 4) {
                if (width < 0) {
                    width = v[2];
                }
                if (height < 0) {
                    height = v[3];
                }
                RectF source = new RectF(v[0], v[1], v[0] + v[2], v[1] + v[3]);
                viewMatrix.setRectToRect(source, new RectF(0, 0, width, height), Matrix.ScaleToFit.FILL);
            }
        }
        bounds.set(0, 0, Math.max(width, 0), Math.max(height, 0));
    }

    private static Path shapePath(String name, Map<String, String> a) {
        Path path = new Path();
        switch (name) {
            case "path":
                String d = a.get("d");
                return d == null ? null : PathParser.createPathFromPathData(d);
            case "rect":
                float rx = number(a.get("rx"), number(a.get("ry"), 0));
                float ry = number(a.get("ry"), rx);
                path.addRoundRect(new RectF(number(a.get("x"), 0), number(a.get("y"), 0),
                        number(a.get("x"), 0) + number(a.get("width"), 0), number(a.get("y"), 0) + number(a.get("height"), 0)),
                        rx, ry, Path.Direction.CW);
                return path;
            case "circle":
                path.addCircle(number(a.get("cx"), 0), number(a.get("cy"), 0), number(a.get("r"), 0), Path.Direction.CW);
                return path;
            case "ellipse":
                float cx = number(a.get("cx"), 0);
                float cy = number(a.get("cy"), 0);
                float ex = number(a.get("rx"), 0);
                float ey = number(a.get("ry"), 0);
                path.addOval(new RectF(cx - ex, cy - ey, cx + ex, cy + ey), Path.Direction.CW);
                return path;
            case "line":
                path.moveTo(number(a.get("x1"), 0), number(a.get("y1"), 0));
                path.lineTo(number(a.get("x2"), 0), number(a.get("y2"), 0));
                return path;
            case "polygon":
            case "polyline":
                float[] p = numbers(a.get("points") == null ? "" : a.get("points"));
                for (int i = 0; i + 1 < p.length; i += 2) {
                    if (i == 0) {
                        path.moveTo(p[i], p[i + 1]);
                    } else {
                        path.lineTo(p[i], p[i + 1]);
                    }
                }
                if (name.equals("polygon")) {
                    path.close();
                }
                return path;
            default:
                return null;
        }
    }

    private static Paint paint(Map<String, String> style, String key, Paint.Style kind, String fallback) {
        String value = style.containsKey(key) ? style.get(key) : fallback;
        if (value == null || value.equals("none") || value.startsWith("url(")) {
            return null;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(kind);
        int color = value.equals("currentColor") ? Color.BLACK : parseColor(value);
        float alpha = number(style.get(key + "-opacity"), 1) * number(style.get("opacity"), 1);
        paint.setColor((color & 0xffffff) | (Math.round(Color.alpha(color) * alpha) << 24));
        if (kind == Paint.Style.STROKE) {
            paint.setStrokeWidth(number(style.get("stroke-width"), 1));
        }
        return paint;
    }

    private static int parseColor(String value) {
        if (value.length() == 4 && value.charAt(0) == '#') {
            value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3);
        }
        if (value.startsWith("rgb(")) {
            float[] v = numbers(value.substring(4, value.length() - 1));
            return Color.rgb((int) v[0], (int) v[1], (int) v[2]);
        }
        return Color.parseColor(value);
    }

    private static Matrix parseTransform(String text) {
        Matrix result = new Matrix();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)").matcher(text);
        while (m.find()) {
            float[] v = numbers(m.group(2));
            Matrix step = new Matrix();
            switch (m.group(1)) {
                case "matrix":
                    if (v.length == 6) {
                        step.setValues(new float[] {v[0], v[2], v[4], v[1], v[3], v[5], 0, 0, 1});
                    }
                    break;
                case "translate":
                    step.setTranslate(v.length > 0 ? v[0] : 0, v.length > 1 ? v[1] : 0);
                    break;
                case "scale":
                    step.setScale(v.length > 0 ? v[0] : 1, v.length > 1 ? v[1] : (v.length > 0 ? v[0] : 1));
                    break;
                case "rotate":
                    if (v.length == 3) {
                        step.setRotate(v[0], v[1], v[2]);
                    } else if (v.length > 0) {
                        step.setRotate(v[0]);
                    }
                    break;
                default:
                    break;
            }
            result.preConcat(step);
        }
        return result;
    }

    private static float number(String text, float fallback) {
        if (text == null) {
            return fallback;
        }
        String t = text.trim().replaceAll("(px|pt|dp)$", "");
        try {
            return t.endsWith("%") ? Float.parseFloat(t.substring(0, t.length() - 1)) / 100f : Float.parseFloat(t);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static float[] numbers(String text) {
        String[] parts = text.trim().split("[\\s,]+");
        List<Float> values = new ArrayList<>();
        for (String part : parts) {
            if (!part.isEmpty()) {
                values.add(number(part, 0));
            }
        }
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }
}
