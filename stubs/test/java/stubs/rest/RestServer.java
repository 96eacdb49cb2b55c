/*
 * Stands in for the Mobidem REST back end, the server behind the app's REST client
 * io.swagger.client (ApiUtils' base path ".../rest"), which is not reachable from here.
 *
 * A stubs.http.JsonServer; url() is the base path to give the client. It keeps
 * its state in memory and changes it with the calls:
 * - accounts are keyed by bearer token: the first request with a token creates its account
 *   (status PENDING, a generated French mobile number unless bindToken gave one) and records a
 *   login event; requests without a bearer token get 401, except GET /network and GET /versions;
 * - POST /proofs/summary declares a proof; POST /proofs/file (multipart: type, recto, verso) and
 *   POST /proofs/liveness/end answer a PENDING task that each GET /tasks/{uid} moves on, to STARTED
 *   then to ENDED or FAILED (unless the test stalls processing). The outcome is decided by the data sent: an ID upload fails with
 *   FILE_ERROR when recto is missing or empty (or verso is sent empty) and with INVALID_ID_ERROR
 *   when a file is not a JPEG, PNG, WebP, GIF or BMP image; a type other than ID fails with
 *   UNSUPPORTED_PROOF_TYPE; a liveness end with success=false fails with INVALID_SELFIE_ERROR.
 *   When the task ends the proof becomes OK (ERROR when it failed); once ID and SELFIE are OK a
 *   PENDING account becomes TO_FINALIZE when it has candidate birth places, OK otherwise;
 * - POST /proofs/liveness needs a consent choice (POST /account/consent) and answers 409
 *   {"error":"LIVENESS_PENDING"} while a session is open (started, not ended);
 * - POST /account/email?email= sets the account's address, unconfirmed (a new address replaces a
 *   confirmed one); an empty or malformed address gets 400. The user confirming it (following the
 *   link in the mail) is not a call: a test does it with setEmail(bearer, email, true);
 * - POST /account/birthplace takes one of the candidate places (400 otherwise), sets it as the
 *   birth place and moves a TO_FINALIZE account to OK;
 * - DELETE /account marks the account TO_DELETE (deletion in 30 days, reason USER_REQUEST) and
 *   answers an ENDED task; DELETE /consents/{clientId} revokes a consent;
 * - GET /network and GET /versions answer what the test set (network check off, no version, at
 *   start).
 */
package stubs.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import io.swagger.client.JSON;
import io.swagger.client.model.AccountStatus;
import io.swagger.client.model.NetworkCode;
import io.swagger.client.model.OS;
import io.swagger.client.model.ProofStatus;
import io.swagger.client.model.ProofType;
import io.swagger.client.model.SuspensionReason;
import io.swagger.client.model.TaskError;
import io.swagger.client.model.TaskStatus;

import org.joda.time.DateTime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import stubs.http.JsonServer;

public class RestServer extends JsonServer {
    private static final String BASE = "/rest";
    private static final int DELETION_DELAY_DAYS = 30;
    /** A dot-atom local part (no leading, trailing or doubled dot) at a domain of two labels or more. */
    private static final Pattern EMAIL = Pattern.compile("[\\w!#$%&'*+/=?^`{|}~-]+(\\.[\\w!#$%&'*+/=?^`{|}~-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");

    private final Map<String, AccountState> accounts = new HashMap<>();
    private final Map<String, TaskState> tasks = new HashMap<>();
    private boolean networkEnabled;
    private boolean processingStalled;
    private final List<NetworkCode> networkCodes = new ArrayList<>();
    private final List<JsonObject> versions = new ArrayList<>();
    private int phoneCounter;

    public RestServer() {
        // Same JSON and date format as the app's client (ApiUtils.getPublicApiClient).
        super(BASE, "rest-stub", new JSON().setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT)).getGson());
    }

    public synchronized RestServer start() throws IOException {
        listen();
        return this;
    }

    // ---- what a test arranges ----

    /** Turns the operator network check (GET /network) on or off. */
    public synchronized void setNetworkEnabled(boolean enabled) {
        networkEnabled = enabled;
    }

    /** While stalled, the back end processes nothing: every task stays where it is when looked at. */
    public synchronized void setProcessingStalled(boolean stalled) {
        processingStalled = stalled;
    }

    /** Networks allowed while the check is on. */
    public synchronized void setNetworkCodes(NetworkCode... codes) {
        networkCodes.clear();
        networkCodes.addAll(Arrays.asList(codes));
    }

    /** Adds a supported build to GET /versions. */
    public synchronized void addVersion(OS os, String build) {
        JsonObject version = new JsonObject();
        version.addProperty("os", os.name());
        version.addProperty("build", build);
        versions.add(version);
    }

    public synchronized void clearVersions() {
        versions.clear();
    }

    /** Gives the account of this phone number (created if new) to a bearer token. */
    public synchronized void bindToken(String bearer, String phoneNumber) {
        for (AccountState account : accounts.values()) {
            if (account.phoneNumber.equals(phoneNumber)) {
                accounts.put(bearer, account);
                return;
            }
        }
        accounts.put(bearer, new AccountState(phoneNumber));
    }

    public synchronized void setAccountStatus(String bearer, AccountStatus status) {
        accountOf(bearer).status = status;
    }

    public synchronized void setEmail(String bearer, String email, boolean verified) {
        AccountState account = accountOf(bearer);
        account.email = email;
        account.emailVerified = verified;
    }

    /** Identity as read from the ID document (dates yyyy-MM-dd, country ISO alpha-3). */
    public synchronized void setIdentityData(String bearer, String gender, String firstName, String lastName,
                                             String birthDate, String birthCountry, String birthPlace) {
        Identity identity = new Identity();
        identity.gender = gender;
        identity.firstName = firstName;
        identity.lastName = lastName;
        identity.birthDate = birthDate;
        identity.birthCountry = birthCountry;
        identity.birthPlace = birthPlace;
        accountOf(bearer).identityData = identity;
    }

    /** Adds a place the account's birth place may be chosen from. */
    public synchronized void addCandidateBirthplace(String bearer, String insee, String displayName) {
        Place place = new Place();
        place.insee = insee;
        place.displayName = displayName;
        accountOf(bearer).candidateBirthplaces.add(place);
    }

    /**
     * The user signs in to a third-party service with this account: the service gets a consent
     * (the first time) and a login event is recorded.
     */
    public synchronized void signInToService(String bearer, String clientId, String clientName) {
        AccountState account = accountOf(bearer);
        if (account.consents.stream().noneMatch(c -> c.clientId.equals(clientId))) {
            Consent consent = new Consent();
            consent.clientId = clientId;
            consent.clientName = clientName;
            consent.createdDate = new DateTime();
            account.consents.add(consent);
        }
        account.login(clientName, "127.0.0.1");
    }

    /** Whether a liveness session is open with this token (what the liveness server checks). */
    public synchronized boolean isOpenLivenessToken(String token) {
        return accounts.values().stream().anyMatch(account -> token.equals(account.livenessToken));
    }

    /**
     * What the server holds for a token's account: the Account JSON plus identityData, consents,
     * loginEvents, consentAccepted, livenessSessionOpen, pushToken and device.
     */
    public synchronized JsonObject account(String bearer) {
        AccountState account = accountOf(bearer);
        JsonObject result = gson.toJsonTree(account).getAsJsonObject();
        result.add("identityData", gson.toJsonTree(account.identityData));
        result.add("consents", gson.toJsonTree(account.consents));
        result.add("loginEvents", gson.toJsonTree(account.loginEvents));
        result.addProperty("consentAccepted", account.consentAccepted);
        result.addProperty("livenessSessionOpen", account.livenessToken != null);
        result.addProperty("pushToken", account.pushToken);
        result.add("device", account.device);
        return result;
    }

    // ---- HTTP ----

    @Override
    protected Reply route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = path(exchange);
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        if (method.equals("GET") && path.equals("/network")) {
            JsonObject network = new JsonObject();
            network.addProperty("isEnabled", networkEnabled);
            network.add("codes", gson.toJsonTree(networkCodes));
            return new Reply(200, network);
        }
        if (method.equals("GET") && path.equals("/versions")) {
            return new Reply(200, versions);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
            return error(401, "UNAUTHORIZED");
        }
        String bearer = authorization.substring(7);
        AccountState account = accountOf(bearer);
        if (!account.tokens.contains(bearer)) {
            account.tokens.add(bearer);
            account.login("Mobidem", exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        switch (method + " " + path) {
            case "GET /account":
                return new Reply(200, account);
            case "DELETE /account":
                account.status = AccountStatus.TO_DELETE;
                account.deletedDate = new DateTime().plusDays(DELETION_DELAY_DAYS);
                account.suspensionReason = SuspensionReason.USER_REQUEST;
                TaskState deletion = newTask(account, null, null);
                deletion.taskStatus = TaskStatus.ENDED;
                return new Reply(200, deletion);
            case "GET /account/identity-data":
                return account.identityData == null ? error(404, "NO_IDENTITY_DATA") : new Reply(200, account.identityData);
            case "POST /account/consent": {
                String accepted = query.get("accepted");
                if (!"true".equals(accepted) && !"false".equals(accepted)) {
                    return error(400, "BAD_REQUEST");
                }
                account.consentAccepted = Boolean.valueOf(accepted);
                return new Reply(204, null);
            }
            case "POST /account/email": {
                String email = query.get("email");
                if (email == null || !EMAIL.matcher(email).matches()) {
                    return error(400, "INVALID_EMAIL");
                }
                account.email = email;
                account.emailVerified = false;
                return new Reply(204, null);
            }
            case "POST /account/birthplace": {
                Place chosen = account.candidateBirthplaces.stream()
                        .filter(p -> p.insee.equals(query.get("insee"))).findFirst().orElse(null);
                if (chosen == null) {
                    return error(400, "INVALID_BIRTH_PLACE");
                }
                if (account.identityData != null) {
                    account.identityData.birthPlace = chosen.displayName;
                }
                account.candidateBirthplaces.clear();
                if (account.status == AccountStatus.TO_FINALIZE) {
                    account.status = AccountStatus.OK;
                }
                return new Reply(204, null);
            }
            case "POST /account/device":
                account.device = json(body);
                return new Reply(204, null);
            case "GET /account/login-events":
                return new Reply(200, account.loginEvents);
            case "GET /consents":
                return new Reply(200, account.consents);
            case "PUT /push": {
                JsonElement token = json(body).get("token");
                if (token == null || token.isJsonNull() || token.getAsString().isEmpty()) {
                    return error(400, "BAD_REQUEST");
                }
                account.pushToken = token.getAsString();
                return new Reply(204, null);
            }
            case "POST /proofs/summary": {
                JsonObject summary = json(body);
                ProofType type = gson.fromJson(summary.get("type"), ProofType.class);
                if (type == null) {
                    return error(400, "BAD_REQUEST");
                }
                ProofStatus status = gson.fromJson(summary.get("status"), ProofStatus.class);
                Proof proof = account.proof(type);
                proof.status = status != null ? status : ProofStatus.PENDING;
                proof.client = summary.get("client");
                return new Reply(204, null);
            }
            case "POST /proofs/file":
                return uploadProof(account, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            case "POST /proofs/liveness": {
                if (account.consentAccepted == null) {
                    return error(403, "CONSENT_REQUIRED");
                }
                if (account.livenessToken != null) {
                    return error(409, "LIVENESS_PENDING");
                }
                account.livenessToken = UUID.randomUUID().toString();
                account.proof(ProofType.SELFIE).status = ProofStatus.PENDING;
                JsonObject session = new JsonObject();
                session.addProperty("token", account.livenessToken);
                return new Reply(200, session);
            }
            case "POST /proofs/liveness/end": {
                JsonElement success = json(body).get("success");
                if (success == null || success.isJsonNull()) {
                    return error(400, "BAD_REQUEST");
                }
                if (account.livenessToken == null) {
                    return error(409, "NO_LIVENESS_SESSION");
                }
                account.livenessToken = null;
                account.proof(ProofType.SELFIE).status = ProofStatus.PENDING;
                return new Reply(200, newTask(account, ProofType.SELFIE, success.getAsBoolean() ? null : TaskError.INVALID_SELFIE_ERROR));
            }
            default:
                break;
        }
        if (method.equals("GET") && path.startsWith("/tasks/")) {
            TaskState task = tasks.get(path.substring("/tasks/".length()));
            if (task == null || task.account != account) {
                return error(404, "UNKNOWN_TASK");
            }
            if (!processingStalled) {
                task.advance();
            }
            return new Reply(200, task);
        }
        if (method.equals("DELETE") && path.startsWith("/consents/")) {
            String clientId = path.substring("/consents/".length());
            return account.consents.removeIf(c -> c.clientId.equals(clientId)) ? new Reply(204, null) : error(404, "UNKNOWN_CONSENT");
        }
        return error(404, "NOT_FOUND");
    }

    /** POST /proofs/file: the task's outcome is decided by the files sent. */
    private Reply uploadProof(AccountState account, String contentType, byte[] body) {
        Map<String, byte[]> parts = multipart(contentType, body);
        if (parts == null || !parts.containsKey("type")) {
            return error(400, "BAD_REQUEST");
        }
        ProofType type;
        try {
            type = ProofType.valueOf(new String(parts.get("type"), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return error(400, "BAD_REQUEST");
        }
        byte[] recto = parts.get("recto");
        byte[] verso = parts.get("verso");
        TaskError outcome = null;
        if (type != ProofType.ID) {
            outcome = TaskError.UNSUPPORTED_PROOF_TYPE;
        } else if (recto == null || recto.length == 0 || (verso != null && verso.length == 0)) {
            outcome = TaskError.FILE_ERROR;
        } else if (!isImage(recto) || (verso != null && !isImage(verso))) {
            outcome = TaskError.INVALID_ID_ERROR;
        }
        account.proof(type).status = ProofStatus.PENDING;
        return new Reply(200, newTask(account, type, outcome));
    }

    private TaskState newTask(AccountState account, ProofType proof, TaskError outcome) {
        TaskState task = new TaskState();
        task.uid = UUID.randomUUID().toString();
        task.taskStatus = TaskStatus.PENDING;
        task.account = account;
        task.proof = proof;
        task.outcome = outcome;
        tasks.put(task.uid, task);
        return task;
    }

    private AccountState accountOf(String bearer) {
        AccountState account = accounts.get(bearer);
        if (account == null) {
            account = new AccountState(String.format(Locale.ROOT, "+336%08d", ++phoneCounter));
            accounts.put(bearer, account);
        }
        return account;
    }

    private static boolean isImage(byte[] data) {
        return startsWith(data, 0, 0xFF, 0xD8, 0xFF)                                       // JPEG
                || startsWith(data, 0, 0x89, 'P', 'N', 'G')                                  // PNG
                || (startsWith(data, 0, 'R', 'I', 'F', 'F') && startsWith(data, 8, 'W', 'E', 'B', 'P'))
                || startsWith(data, 0, 'G', 'I', 'F', '8')
                || startsWith(data, 0, 'B', 'M');
    }

    private static boolean startsWith(byte[] data, int offset, int... prefix) {
        if (data.length < offset + prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if ((data[offset + i] & 0xFF) != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /** multipart/form-data parts by name, null when the body is not multipart. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        // The first delimiter has no line break before it.
        int position = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        if (position < 0) {
            return null;
        }
        position += delimiter.length - 2;
        while (position + 2 <= body.length && body[position] != '-') {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), position);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                return null;
            }
            String headers = new String(body, position, headersEnd - position, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            position = next + delimiter.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- state; field names are the JSON names, transient fields stay on the server ----

    private static final class AccountState {
        String phoneNumber;
        String email;
        boolean emailVerified;
        AccountStatus status = AccountStatus.PENDING;
        List<Proof> proofs = new ArrayList<>();
        DateTime deletedDate;
        SuspensionReason suspensionReason;
        List<Place> candidateBirthplaces = new ArrayList<>();
        transient List<String> tokens = new ArrayList<>();
        transient Identity identityData;
        transient List<Consent> consents = new ArrayList<>();
        transient List<LoginEvent> loginEvents = new ArrayList<>();
        transient Boolean consentAccepted;
        transient String livenessToken;
        transient String pushToken;
        transient JsonObject device;

        AccountState(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        Proof proof(ProofType type) {
            for (Proof proof : proofs) {
                if (proof.type == type) {
                    return proof;
                }
            }
            Proof proof = new Proof();
            proof.type = type;
            proofs.add(proof);
            return proof;
        }

        /** Records a sign-in, newest first. */
        void login(String clientName, String ipAddress) {
            LoginEvent event = new LoginEvent();
            event.timestamp = System.currentTimeMillis();
            event.clientName = clientName;
            event.ipAddress = ipAddress;
            loginEvents.add(0, event);
        }
    }

    private static final class Proof {
        ProofType type;
        ProofStatus status;
        JsonElement client;
    }

    private static final class Place {
        String insee;
        String displayName;
    }

    private static final class Identity {
        String gender;
        String firstName;
        String lastName;
        String birthDate;
        String birthCountry;
        String birthPlace;
    }

    private static final class Consent {
        String clientId;
        String clientName;
        DateTime createdDate;
    }

    private static final class LoginEvent {
        long timestamp;
        String clientName;
        String ipAddress;
    }

    private static final class TaskState {
        String uid;
        TaskStatus taskStatus;
        TaskError error;
        transient AccountState account;
        transient ProofType proof;
        transient TaskError outcome;

        /** One step per look: PENDING, STARTED, then ENDED or FAILED, which updates the proof. */
        void advance() {
            if (taskStatus == TaskStatus.PENDING) {
                taskStatus = TaskStatus.STARTED;
            } else if (taskStatus == TaskStatus.STARTED) {
                taskStatus = outcome == null ? TaskStatus.ENDED : TaskStatus.FAILED;
                error = outcome;
                if (proof != null) {
                    account.proof(proof).status = outcome == null ? ProofStatus.OK : ProofStatus.ERROR;
                    if (account.status == AccountStatus.PENDING && account.proofs.stream().filter(p -> p.status == ProofStatus.OK)
                            .map(p -> p.type).distinct().count() == ProofType.values().length) {
                        account.status = account.candidateBirthplaces.isEmpty() ? AccountStatus.OK : AccountStatus.TO_FINALIZE;
                    }
                }
            }
        }
    }
}
