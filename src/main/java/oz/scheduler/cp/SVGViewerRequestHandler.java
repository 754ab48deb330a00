/*
 * Dispatches an HTML5 viewer request on its numeric type to one SvgViewerApi call and packs the
 * result into an OZSCHDResponseSVGViewer that echoes the type. Starting a frame or a scheduler
 * print or export generates a fresh RequestToken, while follow-up calls pass the request's token
 * back. documents turns the request's Base64 document data and JSON parameter lists into the
 * viewer properties of a main report and its children.
 */
package oz.scheduler.cp;

import java.util.Hashtable;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

import oz.api.OZReportAPI;
import oz.dm.meta.xmldtd.Base64;
import oz.scheduler.cp.message.OZSCHDRequestAbstract;
import oz.scheduler.cp.message.OZSCHDRequestSVGViewer;
import oz.scheduler.cp.message.OZSCHDResponseAbstract;
import oz.scheduler.cp.message.OZSCHDResponseSVGViewer;
import oz.scheduler.svgviewer.PropertyStringParser;
import oz.scheduler.svgviewer.RequestToken;
import oz.scheduler.svgviewer.SvgViewerApi;
import oz.util.SortProperties;

/**
 * Answers the HTML5 viewer requests (OZSCHDRequestSVGViewer) through SvgViewerApi. The token of a
 * request is the report's work folder; JSON answers go back as the response's JSON text, files
 * with their result after the response.
 */
public class SVGViewerRequestHandler implements OZHandlerManage.Handler {

    public OZSCHDResponseAbstract handle(OZSCHDRequestAbstract message) throws Exception {
        OZSCHDRequestSVGViewer request = (OZSCHDRequestSVGViewer) message;
        // A new SvgViewerApi is made per request, so this handler keeps nothing between calls;
        // follow-ups are tied together only by the token.
        SvgViewerApi api = new SvgViewerApi();
        OZSCHDResponseSVGViewer response = new OZSCHDResponseSVGViewer();
        response.setType(request.getType());
        String token = request.getToken();
        String json = request.getJsonString();
        String processor = request.getProcessorID();
        switch (request.getType()) {
        case 110:
            // The request's JSON becomes the mapper properties of the new frame, with empty
            // SortProperties as the other argument; the token is generated here, not taken from
            // the request.
            SortProperties mapper = PropertyStringParser.parseProperties(json, processor);
            response.setJSONObject(api.newFrame(new SortProperties(), mapper, RequestToken.generate(), request.getAlias(),
                    request.getHashCode()));
            break;
        case 111:
            response.setJSONObject(api.checkStatus(token, json, processor));
            break;
        case 112:
            // Each api result goes into the slot its kind fits: setJSONObject, setContent2,
            // setContent3 or setProperty.
            response.setContent3(api.requestSvgPage(token, json, processor));
            break;
        case 113:
            response.setJSONObject(api.requestExport(token, json, processor));
            break;
        case 114:
            response.setJSONObject(api.checkExport(token, json));
            break;
        case 115:
            // The request's export token picks the file; type 127 calls the same method with the
            // fixed name export.
            response.setContent2(api.getExportFile(token, request.getExportToken(), request.getCharSet()));
            break;
        case 116:
            response.setJSONObject(api.requestPrint(token, json, processor));
            break;
        case 117:
            response.setJSONObject(api.checkPrint(token, json));
            break;
        case 118:
            response.setContent2(api.getExportFileInfo(token, request.getExportToken()));
            break;
        case 119:
            response.setProperty(api.getHtml5SVGViewerProperties());
            break;
        case 120:
            // Properties are stored first and then read back, so the reply shows the values in
            // effect after the update.
            api.setHtml5SVGViewerProperties(request.getProperty());
            response.setProperty(api.getHtml5SVGViewerProperties());
            break;
        case 122:
            // Starts from documents(request) and a newly generated token; the check and fetch
            // types that follow use the token the client sends back.
            response.setJSONObject(api.requestSchedulerPrint(new SortProperties(), documents(request), RequestToken.generate(),
                    request.getAlias(), request.getHashCode()));
            break;
        case 123:
            response.setJSONObject(api.checkSchedulerPrint(token, processor));
            break;
        case 124:
            response.setContent2(api.getPdfFile(token));
            break;
        case 125:
            response.setJSONObject(api.requestSchedulerExport(new SortProperties(), documents(request), RequestToken.generate(),
                    request.getAlias(), request.getHashCode()));
            break;
        case 126:
            response.setJSONObject(api.checkSchedulerExport(token, processor));
            break;
        case 127:
            response.setContent2(api.getExportFile(token, "export", request.getCharSet()));
            break;
        case 128:
            response.setContent3(api.requestMhtPage(token, json, request.getRequestURI(), processor));
            break;
        case 129:
            response.setContent2(api.getImageFile(token, request.getHtmlStatus(), request.getDocindex(), request.getPagenum(),
                    request.getFileName()));
            break;
        case 130:
            response.setContent3(api.requestPdfPage(token, json, processor));
            break;
        default:
            // An unknown type throws; the daemon returns that as a failed result.
            throw new Exception("Unknown HTML5 viewer request type " + request.getType());
        }
        return response;
    }

    /**
     * The viewer properties of a scheduler print or export of documents: the first document is the
     * report, each other one its bound report childN, each opened from its data (Base64, handed to
     * the engine as a binary URL); a document's parameters are a JSON list of names and values.
     */
    private static SortProperties documents(OZSCHDRequestSVGViewer request) throws Exception {
        SortProperties props = new SortProperties();
        String[] ozds = request.getOZDS();
        for (int i = 0; i < ozds.length; i++) {
            // Index 0 gets no prefix; index 1 gets child1., index 2 child2., and so on.
            String prefix = i == 0 ? "" : "child" + i + ".";
            // Each document's Base64 text is decoded and wrapped as a binary URL under
            // connection.openfile.
            props.setProperty(prefix + "connection.openfile", new OZReportAPI().MakeOZBinaryURL(Base64.decode(ozds[i])));
            // getParmas()[i] must parse as a JSON array for document i; a parse failure or a
            // shorter array fails the whole request.
            JSONArray params = (JSONArray) new JSONParser().parse(request.getParmas()[i]);
            // Read as alternating name and value; e.g. ["a",1,"b","x"] on document 1 sets
            // child1.a=1 and child1.b=x. A trailing name without a value is skipped by the j + 1
            // bound.
            for (int j = 0; j + 1 < params.size(); j += 2)
                props.setProperty(prefix + params.get(j), String.valueOf(params.get(j + 1)));
        }
        // Three documents give childcount 2; an empty document array gives 0 instead of -1.
        props.setProperty("viewer.childcount", String.valueOf(Math.max(0, ozds.length - 1)));
        if (request.getProcessorID() != null)
            props.setProperty("global.processorid", request.getProcessorID());
        return props;
    }
}
