package com.dalvitor.sync.service;

import com.dalvitor.sync.events.Events;
import com.dalvitor.sync.httpserver.HttpRequestIO;
import com.dalvitor.sync.httpserver.HttpResponseIO;
import com.dalvitor.sync.httpserver.Part;
import com.dalvitor.sync.json.JsonDB;
import com.dalvitor.sync.json.JsonDao;
import com.dalvitor.sync.model.PrinterModel;
import com.dalvitor.sync.print.PrintJob;
import com.dalvitor.sync.print.PrinterSocketFactory;
import com.dalvitor.sync.storage.AppData;
import com.dalvitor.sync.utils.Lang;
import com.dalvitor.sync.utils.Sys;
import com.ribetec.sdk.escpos.EscPos;
import com.ribetec.sdk.escpos.image.BitImageConfig;
import com.ribetec.sdk.image.FloydSteinbergDithering;
import com.ribetec.sdk.image.PixelImage;
import com.ribetec.sdk.image.PixelImageSwing;
import com.ribetec.sdk.printer.PrinterSocket;
import com.dalvitor.sync.print.printer.DriverPrinter;
import com.ribetec.sdk.printer.desktop.NamePrefixPrintServiceFilter;
import com.ribetec.sdk.printer.desktop.PrintServiceUtils;
import com.ribetec.sdk.tspl.TsplLabel;
import com.ribetec.sdk.zpl.ZplLabel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.print.PrintService;

import juno.io.IOUtils;
import juno.util.Base64;
import juno.util.Strings;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebPrintController {

    public HttpResponseIO available(HttpRequestIO request) throws Exception {
        JSONArray array = new JSONArray();
        DriverPrinter[] printers = DriverPrinter.lookup(namePrefixPrintServiceFilter());
        for (DriverPrinter it : printers) {
            array.put(PrinterSocketFactory.toJsonFromSocket(it));
        }
        JsonDao<PrinterModel> dao = JsonDB.getDao(PrinterModel.class);
        dao.invalidateCache();
        List<PrinterModel> objects = dao.all();
        Collections.reverse(objects);
        for (PrinterModel it : objects) {
            array.put(PrinterSocketFactory.toJsonFromModel(it));
        }
        JSONObject result = new JSONObject();
        result.put("printer", array);
        return new HttpResponseIO(200).json(result);
    }

    public static PrintServiceUtils.Filter namePrefixPrintServiceFilter() {
        String raw = AppData.get().webFilterPrinter;
        if (Strings.isEmpty(raw)) return PrintServiceUtils.Filter.acceptAll();
        String[] filters = raw.split(Pattern.quote(","));
        return new NamePrefixPrintServiceFilter(filters);
    }

    public HttpResponseIO defaultPrinter(HttpRequestIO request) throws Exception {
        PrintService service = PrintServiceUtils.lookupDefault();
        if (service != null) {
            DriverPrinter dp = new DriverPrinter(service);
            JSONObject result = PrinterSocketFactory.toJsonFromSocket(dp);
            return new HttpResponseIO(200).json(result);
        } else {
            return new HttpResponseIO(200).json(new JSONObject());
        }
    }

    private HttpResponseIO ok(String message) {
        return new HttpResponseIO(200).json(new JSONObject().put("result", true).put("message", message));
    }

    private HttpResponseIO fail(Exception e) {
        return new HttpResponseIO(200).json(new JSONObject().put("result", false).put("message", e.getMessage()).put("error", e.getMessage()));
    }

    public HttpResponseIO write(HttpRequestIO request) throws Exception {
        return request.bodyType == HttpRequestIO.BodyType.MULTIPART ? writeMultipart(request) : writeTextPlain(request);
    }

    private HttpResponseIO writeTextPlain(HttpRequestIO request) throws Exception {
        try {
            JSONObject payload = new JSONObject(request.data);
            JSONObject device = payload.getJSONObject("device");
            String data = payload.getString("data");
            String origin = request.headers.getValue("Origin", "data");
            return writeImpl(device, origin, null, data);
        } catch (Exception e) {
            return fail(e);
        }
    }

    private HttpResponseIO writeMultipart(HttpRequestIO request) throws Exception {
        try {
            JSONObject payload = new JSONObject(request.params.get("json"));
            JSONObject device = payload.getJSONObject("device");
            byte[] data = request.files.get("blob").contentAsBytes();
            String origin = request.headers.getValue("Origin", "data");
            return writeImpl(device, origin, data, null);
        } catch (Exception e) {
            return fail(e);
        }
    }

    public HttpResponseIO writeBlob(HttpRequestIO request) throws Exception {
        try {
            JSONObject device = new JSONObject(request.params.get("device"));
            byte[] data = request.files.get("data").contentAsBytes();
            String origin = request.headers.getValue("Origin", "data");
            return writeImpl(device, origin, data, null);
        } catch (Exception e) {
            return fail(e);
        }
    }

    private HttpResponseIO writeImpl(JSONObject device, String origin, byte[] bytes, String text) throws Exception {
        String uid = device.getString("uid");
        String connection = device.getString("connection");
        Events.notifyLog(origin + " -> " + uid);

        if (origin.startsWith("https://www.mercadolibre.com.mx")) {
            if (text != null && text.startsWith("~HQES")) {
                return ok("successful test print");
            }
        }

        String msg = print(uid, connection, bytes, text);
        return ok(msg);
    }

    private String print(String uid, String connection, byte[] bytes, String text) throws Exception {
        if ("ttb".equals(connection)) {
            throw new Exception("Template connection not support");
        }
        PrinterSocket printer = PrinterSocketFactory.createByUid(uid, connection);
        if (bytes != null) {
            PrintJob.printByteArray(bytes, printer);
        } else {
            AppData appData = AppData.get();
            PrintJob.printCompiled(String.valueOf(text), appData.webCodePage, printer);
        }
        return Lang.get("job.printed.successfully.in", printer.getId());
    }

    public HttpResponseIO read(HttpRequestIO request) throws Exception {
        String result = "\u0002\n\n  PRINTER STATUS                            \n   ERRORS:         0 00000000 00000000      \n   WARNINGS:       0 00000000 00000000      \n\u0003";
        return new HttpResponseIO(200).text(result);
    }

    public HttpResponseIO config(HttpRequestIO request) {
        JSONArray types = new JSONArray();
        types.put("zpl");
        types.put("esc-pos");
        types.put("tspl");

        JSONObject supportedConversions = new JSONObject();
        supportedConversions.put("jpg", types);
        supportedConversions.put("tif", types);
        supportedConversions.put("bmp", types);
        supportedConversions.put("pcx", types);
        supportedConversions.put("gif", types);
        supportedConversions.put("png", types);
        supportedConversions.put("jpeg", types);

        JSONObject application = new JSONObject();
        application.put("supportedConversions", supportedConversions);
        application.put("version", "1.0.0");
        application.put("apiLevel", 4);
        application.put("buildNumber", 445);
        application.put("platform", Sys.platform());

        JSONObject result = new JSONObject();
        result.put("application", application);

        return new HttpResponseIO(200).json(result);
    }

    public HttpResponseIO convert(HttpRequestIO request) throws Exception {
        JSONObject jsonPayload = new JSONObject(request.params.get("json"));
        JSONObject options = jsonPayload.has("options") ? jsonPayload.getJSONObject("options") : new JSONObject();
        JSONObject device = jsonPayload.optJSONObject("device");

        String fromFormat = options.optString("fromFormat", "png");
        String action = options.optString("action", "return");
        String storageName = options.optString("storageName", null);

        Part blob = request.files.get("blob");
        byte[] finalData;
        int finalWidth = 0;
        int finalHeight = 0;

        try (InputStream blobContent = blob.contentAsInputStream(); ByteArrayOutputStream output = IOUtils.arrayOutputStream()) {
            if ("pdf".equalsIgnoreCase(fromFormat)) {
                throw new Exception("pdf format not support");
            }
            PixelImage image = new PixelImageSwing(blobContent);
            byte[] converted = convert(image, options);
            output.write(converted);

            finalWidth = image.getWidth();
            finalHeight = image.getHeight();
            finalData = output.toByteArray();
        }

        switch (action) {
            case "print": {
                String uid = device.getString("uid");
                String connection = device.getString("connection");
                print(uid, connection, finalData, null);
                break;
            }
            case "store": {
                File storage = new File(storageName);
                if (!storage.getCanonicalFile().toPath().startsWith(new File("").getCanonicalFile().toPath())) {
                    throw new Exception(storageName + " is outside the working directory");
                }
                FileUtils.writeByteArrayToFile(storage, finalData);
                break;
            }
        }

        JSONObject result = new JSONObject();
        result.put("width", finalWidth);
        result.put("height", finalHeight);
        result.put("data", Base64.getEncoder().encodeToString(finalData));
        result.put("filename", storageName);

        return new HttpResponseIO(200).json(result);
    }

    private byte[] convert(PixelImage image, JSONObject options) throws Exception {
        if (options.has("dithering")) {
            String dithering = options.getString("dithering");
            if (!dithering.equals("FloydSteinbergDithering")) {
                throw new Exception(dithering + " dithering not support");
            }
            image.transform(new FloydSteinbergDithering());
        }
        if (options.has("resize")) {
            JSONObject resize = options.getJSONObject("resize");
            int maxWidth = resize.optInt("width", image.getWidth());
            int maxHeight = resize.optInt("height", image.getHeight());
            image = image.createScaled(maxWidth, maxHeight);
        }

        int threshold = PixelImage.calculateOtsuThreshold(image);
        String toFormat = options.optString("toFormat", "zpl");

        switch (toFormat) {
            case "zpl": {
                ZplLabel zpl = new ZplLabel();
                zpl.addImage(0, 0, image, threshold);
                return zpl.toBytes("UTF-8");
            }
            case "esc-pos":
                try (ByteArrayOutputStream out = IOUtils.arrayOutputStream()) {
                    EscPos escPos = new EscPos(out);
                    escPos.init();
                    escPos.write(image, new BitImageConfig(threshold).setJustification(EscPos.Justification.Center));
                    return out.toByteArray();
                }
            case "tspl": {
                TsplLabel tspl = new TsplLabel();
                tspl.addCommand("CLS");
                tspl.addCommand("CODEPAGE 1252");
                tspl.addImage(0, 0, image, threshold);
                tspl.setCopies(1);
                tspl.addCommand("CLS");
                return tspl.toBytes();
            }
            default:
                throw new Exception(toFormat + " format not support");
        }


    }

}
