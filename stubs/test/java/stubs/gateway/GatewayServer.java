/*
 * Stands in for the SDK's mobile gateway, the server behind MobileGatewayApi (its Keycloak token
 * route and the cis/v1 routes used by CIS and CisManager), which is not reachable from here.
 *
 * A stubs.http.JsonServer; url() is the base URL for the setting idcheckio.gateway.url
 * (".../rest/"). It keeps its state in memory and changes it with the calls:
 * - POST auth/protocol/openid-connect/token (form client_id, client_secret, grant_type): a client
 *   added with addClient gets a new bearer token for client_credentials (400 for another grant,
 *   401 for an unknown client or a wrong secret);
 * - every cis/v1/{realm} route needs "Authorization: Bearer <a token it issued>" (401 otherwise);
 *   folders, documents and tasks live in their realm, a uid from another realm is unknown (404);
 * - POST file (FileRequest, uid required) creates a folder; POST file/{uid}/attachment
 *   (fileName and Base64 content required) adds an attachment document with its task;
 * - POST document?fileUid= (Base64 images required, 400 otherwise) adds a document of the given
 *   type to the folder with its upload task; its emrtdStatus is NO_CHIP_ON_DOCUMENT for a type
 *   other than ID, AVAILABLE when the phone says it can and wants to read the chip (emrtdOptions),
 *   else UNAVAILABLE;
 * - POST document/{uid}/check starts the check task; it fails when an image is not a JPEG or PNG;
 * - POST document/{uid}/emrtd (only for an AVAILABLE document, 409 otherwise) opens a chip session
 *   (token) with its task; POST document/{uid}/update records nfcAuthorized (204);
 * - POST liveness?fileUid= needs biometricConsent true (403) and a known referenceDocumentUid; the
 *   folder is the given one, else the reference document's; answers a session token and a task;
 * - GET task/{uid} moves the task on at each read: from SUBMITTED to STARTED, then ENDED (or FAILED);
 *   after answerNextTaskRead(status), the next read answers that status and leaves the task as it is.
 * transcript() lists the calls received ("POST cis/v1/realm/file", ...).
 */
package stubs.gateway;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stubs.http.JsonServer;

public class GatewayServer extends JsonServer {
    private static final String BASE = "/rest/";

    private final Map<String, String> clients = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Folder> folders = new HashMap<>();
    private final Map<String, Document> documents = new HashMap<>();
    private final Map<String, Task> tasks = new HashMap<>();
    private final List<String> transcript = new ArrayList<>();
    private String nextTaskStatus;

    public GatewayServer() {
        super(BASE, "gateway-stub", new Gson());
    }

    /** Starts listening; after a stop, on the port it had, so clients built for it reach it again. */
    public synchronized GatewayServer start() throws IOException {
        listen();
        return this;
    }

    /** A client of the token route (client credentials). */
    public synchronized void addClient(String clientId, String secret) {
        clients.put(clientId, secret);
    }

    /** The next task read answers this status (e.g. one a newer server has), then tasks move on as before. */
    public synchronized void answerNextTaskRead(String status) {
        nextTaskStatus = status;
    }

    public synchronized List<String> transcript() {
        return new ArrayList<>(transcript);
    }

    /** What the server holds for a folder: its tags and its documents (uid, type, images, ...). */
    public synchronized JsonObject folder(String uid) {
        Folder folder = folders.get(uid);
        if (folder == null) {
            return null;
        }
        JsonObject result = new JsonObject();
        result.add("tags", folder.tags);
        JsonArray docs = new JsonArray();
        for (String documentUid : folder.documents) {
            Document document = documents.get(documentUid);
            JsonObject doc = new JsonObject();
            doc.addProperty("uid", documentUid);
            doc.addProperty("kind", document.kind);
            doc.addProperty("type", document.type);
            doc.addProperty("images", document.images.size());
            doc.addProperty("emrtdStatus", document.emrtdStatus);
            doc.addProperty("nfcAuthorized", document.nfcAuthorized);
            doc.addProperty("checked", document.checked);
            docs.add(doc);
        }
        result.add("documents", docs);
        return result;
    }

    // ---- HTTP ----

    @Override
    protected Reply route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = path(exchange);
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        transcript.add(method + " " + path);
        if (method.equals("POST") && path.equals("auth/protocol/openid-connect/token")) {
            return token(form(new String(body, StandardCharsets.UTF_8)));
        }
        String[] parts = path.split("/");
        if (parts.length < 4 || !parts[0].equals("cis") || !parts[1].equals("v1")) {
            return error(404, "NOT_FOUND");
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            return error(401, "UNAUTHORIZED");
        }
        String realm = parts[2];
        String route = method + " " + String.join("/", Arrays.copyOfRange(parts, 3, parts.length))
                .replaceAll("^(file|document|task)/[^/]+", "$1/{uid}");
        switch (route) {
            case "POST file": {
                JsonObject request = json(body);
                if (request.get("uid").getAsString().isEmpty()) {
                    return error(400, "BAD_REQUEST");
                }
                Folder folder = new Folder(realm, request.has("tags") ? request.getAsJsonArray("tags") : new JsonArray());
                folders.put(folder.uid, folder);
                return reply(folder.uid, null, null, null);
            }
            case "POST file/{uid}/attachment": {
                Folder folder = folder(realm, parts[4]);
                if (folder == null) {
                    return error(404, "FOLDER_NOT_FOUND");
                }
                JsonObject request = json(body);
                byte[] content = Base64.getDecoder().decode(request.get("contentBase64").getAsString());
                if (request.get("fileName").getAsString().isEmpty() || content.length == 0) {
                    return error(400, "BAD_REQUEST");
                }
                Document attachment = newDocument(folder, "ATTACHMENT", null);
                attachment.images.add(content);
                return reply(folder.uid, attachment.uid, newTask(realm, attachment, false).uid, null);
            }
            case "POST document": {
                Folder folder = folder(realm, query.get("fileUid"));
                if (folder == null) {
                    return error(404, "FOLDER_NOT_FOUND");
                }
                JsonObject request = json(body);
                JsonArray images = request.getAsJsonArray("images");
                if (images.size() == 0) {
                    return error(400, "BAD_REQUEST");
                }
                Document document = newDocument(folder, "DOCUMENT", request.has("type") ? request.get("type").getAsString() : null);
                for (JsonElement image : images) {
                    document.images.add(Base64.getDecoder().decode(image.getAsJsonObject().get("data").getAsString()));
                }
                JsonObject emrtd = request.has("emrtdOptions") ? request.getAsJsonObject("emrtdOptions") : new JsonObject();
                document.emrtdStatus = !"ID".equals(document.type) ? "NO_CHIP_ON_DOCUMENT"
                        : isTrue(emrtd, "nfcAvailable") && isTrue(emrtd, "nfcActivated") ? "AVAILABLE" : "UNAVAILABLE";
                JsonObject answer = answer(folder.uid, document.uid, newTask(realm, document, false).uid, null);
                answer.addProperty("emrtdStatus", document.emrtdStatus);
                return new Reply(200, answer);
            }
            case "POST document/{uid}/check": {
                Document document = document(realm, parts[4]);
                if (document == null) {
                    return error(404, "DOCUMENT_NOT_FOUND");
                }
                document.checked = true;
                boolean images = document.images.stream().allMatch(GatewayServer::isImage);
                return reply(document.folderUid, document.uid, newTask(realm, document, !images).uid, null);
            }
            case "POST document/{uid}/emrtd": {
                Document document = document(realm, parts[4]);
                if (document == null) {
                    return error(404, "DOCUMENT_NOT_FOUND");
                }
                if (!"AVAILABLE".equals(document.emrtdStatus)) {
                    return error(409, "EMRTD_NOT_AVAILABLE");
                }
                return reply(document.folderUid, document.uid, newTask(realm, document, false).uid, UUID.randomUUID().toString());
            }
            case "POST document/{uid}/update": {
                Document document = document(realm, parts[4]);
                if (document == null) {
                    return error(404, "DOCUMENT_NOT_FOUND");
                }
                document.nfcAuthorized = json(body).get("nfcAuthorized").getAsBoolean();
                return new Reply(204, null);
            }
            case "POST liveness": {
                JsonObject request = json(body);
                if (!isTrue(request, "biometricConsent")) {
                    return error(403, "BIOMETRIC_CONSENT_REQUIRED");
                }
                Document reference = document(realm, request.get("referenceDocumentUid").getAsString());
                Folder folder = query.containsKey("fileUid") ? folder(realm, query.get("fileUid"))
                        : reference == null ? null : folders.get(reference.folderUid);
                if (reference == null || folder == null) {
                    return error(404, "NOT_FOUND");
                }
                Document liveness = newDocument(folder, "LIVENESS", null);
                return reply(folder.uid, liveness.uid, newTask(realm, liveness, false).uid, UUID.randomUUID().toString());
            }
            case "GET task/{uid}": {
                Task task = tasks.get(parts[4]);
                if (task == null || !task.realm.equals(realm)) {
                    return error(404, "TASK_NOT_FOUND");
                }
                String status = nextTaskStatus;
                nextTaskStatus = null;
                if (status == null) {
                    task.advance();
                    status = task.status;
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("uid", task.uid);
                answer.addProperty("status", status);
                answer.addProperty("handledUid", task.handledUid);
                return new Reply(200, answer);
            }
            default:
                return error(404, "NOT_FOUND");
        }
    }

    private Reply token(Map<String, String> form) {
        if (!"client_credentials".equals(form.get("grant_type"))) {
            return error(400, "unsupported_grant_type");
        }
        String secret = clients.get(form.get("client_id"));
        if (secret == null || !secret.equals(form.get("client_secret"))) {
            return error(401, "invalid_client");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("expires_in", 300);
        answer.addProperty("token_type", "Bearer");
        return new Reply(200, answer);
    }

    private Folder folder(String realm, String uid) {
        Folder folder = uid == null ? null : folders.get(uid);
        return folder != null && folder.realm.equals(realm) ? folder : null;
    }

    private Document document(String realm, String uid) {
        Document document = documents.get(uid);
        return document != null && folders.get(document.folderUid).realm.equals(realm) ? document : null;
    }

    private Document newDocument(Folder folder, String kind, String type) {
        Document document = new Document(folder.uid, kind, type);
        documents.put(document.uid, document);
        folder.documents.add(document.uid);
        return document;
    }

    private Task newTask(String realm, Document handled, boolean fails) {
        Task task = new Task(realm, handled.uid, fails);
        tasks.put(task.uid, task);
        return task;
    }

    private static Reply reply(String folderUid, String documentUid, String taskUid, String token) {
        return new Reply(200, answer(folderUid, documentUid, taskUid, token));
    }

    private static JsonObject answer(String folderUid, String documentUid, String taskUid, String token) {
        JsonObject answer = new JsonObject();
        answer.addProperty("folderUid", folderUid);
        answer.addProperty("documentUid", documentUid);
        answer.addProperty("taskUid", taskUid);
        answer.addProperty("token", token);
        return answer;
    }

    private static boolean isTrue(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    /** JPEG or PNG by their first bytes. */
    private static boolean isImage(byte[] data) {
        return data.length > 3 && ((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8
                || (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G');
    }

    private static final class Folder {
        final String uid = UUID.randomUUID().toString();
        final String realm;
        final JsonArray tags;
        final List<String> documents = new ArrayList<>();

        Folder(String realm, JsonArray tags) {
            this.realm = realm;
            this.tags = tags;
        }
    }

    private static final class Document {
        final String uid = UUID.randomUUID().toString();
        final String folderUid;
        final String kind;
        final String type;
        final List<byte[]> images = new ArrayList<>();
        String emrtdStatus;
        Boolean nfcAuthorized;
        boolean checked;

        Document(String folderUid, String kind, String type) {
            this.folderUid = folderUid;
            this.kind = kind;
            this.type = type;
        }
    }

    private static final class Task {
        final String uid = UUID.randomUUID().toString();
        final String realm;
        final String handledUid;
        final boolean fails;
        String status = "SUBMITTED";

        Task(String realm, String handledUid, boolean fails) {
            this.realm = realm;
            this.handledUid = handledUid;
            this.fails = fails;
        }

        /** The first read sees STARTED, the next ENDED or FAILED. */
        void advance() {
            if (status.equals("SUBMITTED")) {
                status = "STARTED";
            } else {
                status = fails ? "FAILED" : "ENDED";
            }
        }
    }
}
