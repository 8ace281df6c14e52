// Stand-in for the app's own web API (the endpoints R.string.url_accounts_web_api, _contacts_,
// _messages_, _devices_, _connect_ and _channels_ name) and, through SocketStandIn, its socket
// server. Not a rebuild of the real service: a small server doing the real work in memory
// (accounts with passwords, access tokens, devices, push tokens, contacts between accounts,
// messages, channels), answering in the envelope WebApiClient sends and ApiStatus parses:
// {"result":{"status":…, "substatus":…, "message":…, "data":{…}}} (an error's message also in
// data, where the screens read it). An unknown or signed-out
// access token is answered with status access_denied, substatus not_authorized. Pushes (FCM's
// part) are kept per push token until takePushes hands them on. The browser's part of a social
// login and of an email verification is a GET of /social_login?login_token=… and /verify?code=….
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebApiStandIn {
    /** Another device of an account that runs beside the app (DevicePeer): told of each channel made to it. */
    public interface DeviceEnd {
        /** appMode is the mode the app's end was given: 1, it offers; 2, it answers. */
        void onChannel(String channelId, int appMode);
    }

    interface Command {
        JSONObject run(Request request) throws Exception;
    }

    /** One command of one request: its data, the signed-in user (when the token is known), the client. */
    static final class Request {
        final JSONObject data;
        final JSONObject client;
        final Account user;

        Request(JSONObject data, JSONObject client, Account user) {
            this.data = data;
            this.client = client;
            this.user = user;
        }
    }

    static final class Account {
        final int id;
        final int contactId;
        String email;
        String password;
        String nickname;
        String firstName = "";
        String lastName = "";
        String username;
        boolean confirmedEmail;
        int revision;
        final Map<String, JSONObject> devices = new LinkedHashMap<>();

        Account(int id, int contactId, String email, String password) {
            this.id = id;
            this.contactId = contactId;
            this.email = email;
            this.password = password;
            // A 4-digit discriminator, as the app's add-contact screen expects of a user name.
            this.username = (email.contains("@") ? email.substring(0, email.indexOf('@')) : "user") + String.format("#%04d", id);
        }
    }

    /** One side of a contact: what owner sees of other (or of an invited email). */
    static final class Contact {
        final int id;
        final Account owner;
        Account other;
        final String email;
        String name;
        String status;
        final long created = System.currentTimeMillis();
        String channel;

        Contact(int id, Account owner, Account other, String email, String name, String status) {
            this.id = id;
            this.owner = owner;
            this.other = other;
            this.email = email;
            this.name = name;
            this.status = status;
        }
    }

    static final class Channel {
        final String id;
        final Set<Integer> members = new LinkedHashSet<>();
        final List<JSONObject> messages = new ArrayList<>();
        final Map<Integer, Integer> lastRead = new HashMap<>();

        Channel(String id) {
            this.id = id;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Map<String, Command>> endpoints = new HashMap<>();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<Integer, Account> accountsById = new HashMap<>();
    private final Map<String, Account> accessTokens = new HashMap<>();
    private final Map<Integer, Contact> contacts = new LinkedHashMap<>();
    private final Map<String, Channel> channels = new HashMap<>();
    private final Map<String, Account> verificationCodes = new HashMap<>();
    private final Map<String, JSONObject> networkLogins = new HashMap<>();
    private final Map<String, List<JSONObject>> pushes = new HashMap<>();
    private final List<String> pushTokensReceived = new ArrayList<>();
    private final Map<String, DeviceEnd> deviceEnds = new HashMap<>();
    private final JSONArray iceServers;
    private final SocketStandIn socket;
    private int lastId = 0;
    private int lastMessageId = 0;

    /**
     * Registers the web API on host under /api/ and starts its socket server on a free loopback
     * port (the connect command hands out its URL).
     */
    public WebApiStandIn(HostServer host) throws Exception {
        iceServers = new JSONArray().put(new JSONObject().put("type", "stun").put("host", host.host() + ":3478"));
        socket = new SocketStandIn(this, host);

        Map<String, Command> accounts = new HashMap<>();
        accounts.put("register", this::register);
        accounts.put("sign_in", this::signIn);
        accounts.put("send_verification", this::sendVerification);
        accounts.put("link_network_token", this::linkNetworkToken);
        accounts.put("request_json", this::requestJson);
        accounts.put("logout", signedIn(this::logout));
        accounts.put("get_stun_hosts", signedIn(r -> success(new JSONObject().put("hosts", iceServers))));
        accounts.put("send_push_token", signedIn(this::sendPushToken));
        accounts.put("resend_link", signedIn(this::resendLink));
        endpoints.put("/api/accounts", accounts);

        Map<String, Command> contactCommands = new HashMap<>();
        contactCommands.put("get_contact_list", signedIn(this::getContactList));
        contactCommands.put("contact_operation", signedIn(this::contactOperation));
        contactCommands.put("sync_contact_list", signedIn(r -> success(new JSONObject().put("my_contact", myContact(r.user)))));
        contactCommands.put("update_contact_profile", signedIn(this::updateProfile));
        contactCommands.put("post_contact_action", signedIn(this::postContactAction));
        contactCommands.put("get_channel", signedIn(this::getCallChannel));
        endpoints.put("/api/contacts", contactCommands);

        Map<String, Command> messages = new HashMap<>();
        messages.put("send_message_to_channel", signedIn(this::sendMessage));
        messages.put("get_new_messages", signedIn(this::getNewMessages));
        messages.put("get_messages_history", signedIn(this::getMessagesHistory));
        messages.put("update_message", signedIn(this::updateMessage));
        endpoints.put("/api/messages", messages);

        endpoints.put("/api/devices", Map.of("get_device_list", signedIn(this::getDeviceList)));
        endpoints.put("/api/connect", Map.of("connect", signedIn(r -> socket.connectReply(r.user))));
        endpoints.put("/api/channels", Map.of("create_channel", signedIn(this::createDeviceChannel)));

        host.handle("/api/", this::serveApi);
        host.handle("/social_login", this::serveSocialLogin);
        host.handle("/verify", this::serveVerify);
    }

    public void stop() throws InterruptedException {
        socket.stop();
    }

    /** Adds device (device_id, device_name, device_type, api_version) to the account of email. */
    public synchronized void addDevice(String email, JSONObject device, DeviceEnd end) throws JSONException {
        Account account = accountsByEmail.get(email.toLowerCase());
        account.devices.put(device.getString("device_id"), new JSONObject(device.toString()).put("is_shared_device", false));
        deviceEnds.put(device.getString("device_id"), end);
    }

    /** A connect reply (cookie and socket URL) for the account of email, as its other devices get. */
    public synchronized JSONObject connect(String email) throws JSONException {
        return socket.connectReply(accountsByEmail.get(email.toLowerCase())).getJSONObject("result").getJSONObject("data");
    }

    /** The pushes sent to pushToken since the last call, oldest first (FCM's delivery). */
    public synchronized List<JSONObject> takePushes(String pushToken) {
        List<JSONObject> taken = pushes.remove(pushToken);
        return taken == null ? new ArrayList<>() : taken;
    }

    /** Every push token the app has sent (send_push_token), oldest first. */
    public synchronized List<String> pushTokensReceived() {
        return new ArrayList<>(pushTokensReceived);
    }

    // TRANSPORT

    private void serveApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, Command> commands = endpoints.get(path);
        if (commands == null || !"POST".equals(exchange.getRequestMethod())) {
            HostServer.respond(exchange, 404, "text/plain", "Not found");
            return;
        }
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(HostServer.readBody(exchange));
            JSONObject command = request.getJSONObject("command");
            Command handler = commands.get(command.getString("type"));
            if (handler == null) {
                reply = status("invalid_command", null, "Unknown command: " + command.getString("type"));
            } else {
                synchronized (this) {
                    Account user = accessTokens.get(request.optString("access_token", ""));
                    JSONObject client = request.optJSONObject("client");
                    if (user != null && client != null) {
                        registerDevice(user, client);
                    }
                    reply = handler.run(new Request(command.optJSONObject("data") == null ? new JSONObject() : command.getJSONObject("data"), client, user));
                    // A device that signs in is one of the account's devices from then on.
                    Account signedIn = accessTokens.get(reply.getJSONObject("result").getJSONObject("data").optString("access_token", ""));
                    if (signedIn != null && client != null) {
                        registerDevice(signedIn, client);
                    }
                }
            }
        } catch (JSONException e) {
            reply = status("invalid_command", null, e.getMessage());
        } catch (Exception e) {
            reply = status("error", null, String.valueOf(e.getMessage()));
        }
        HostServer.respond(exchange, 200, "application/json", reply.toString());
    }

    /** The browser's part of a network login: the login token becomes a signed-in account. */
    private void serveSocialLogin(HttpExchange exchange) throws IOException {
        String loginToken = query(exchange.getRequestURI(), "login_token");
        synchronized (this) {
            JSONObject login = loginToken == null ? null : networkLogins.get(loginToken);
            if (login == null || login.has("account")) {
                HostServer.respond(exchange, 404, "text/plain", "Unknown login token");
                return;
            }
            try {
                Account account = findOrCreate(login.getString("network") + "-" + loginToken.substring(0, 8) + "@users.invalid", null);
                account.confirmedEmail = true;
                login.put("account", account.id);
                push(login.optString("push_token", null), new JSONObject().put("type", "social_auth").put("token", login.getString("token")));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        HostServer.respond(exchange, 200, "text/html", "<html><body>Signed in. You can return to the app.</body></html>");
    }

    /** The browser's part of an email verification. */
    private void serveVerify(HttpExchange exchange) throws IOException {
        String code = query(exchange.getRequestURI(), "code");
        synchronized (this) {
            Account account = code == null ? null : verificationCodes.remove(code);
            if (account == null) {
                HostServer.respond(exchange, 404, "text/plain", "Unknown verification code");
                return;
            }
            account.confirmedEmail = true;
            try {
                contactListChanged(account);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        HostServer.respond(exchange, 200, "text/html", "<html><body>Email verified.</body></html>");
    }

    private static String query(URI uri, String name) {
        String query = uri.getQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private Command signedIn(Command command) {
        return request -> request.user == null ? status("access_denied", "not_authorized", "Not authorized") : command.run(request);
    }

    static JSONObject status(String status, String substatus, String message) {
        try {
            JSONObject result = new JSONObject().put("status", status).put("data", new JSONObject());
            if (substatus != null) {
                result.put("substatus", substatus);
            }
            if (message != null) {
                // The repositories read result.message; the screens (OperationResult) read data.message.
                result.put("message", message);
                result.getJSONObject("data").put("message", message);
            }
            return new JSONObject().put("result", result);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject success(JSONObject data) {
        try {
            return new JSONObject().put("result", new JSONObject().put("status", "success").put("data", data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newSecret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    // ACCOUNTS

    private Account findOrCreate(String email, String password) {
        Account account = accountsByEmail.get(email.toLowerCase());
        if (account == null) {
            account = new Account(++lastId, ++lastId, email, password);
            accountsByEmail.put(email.toLowerCase(), account);
            accountsById.put(account.id, account);
            // Invitations sent to this email before the account existed now point at it.
            for (Contact contact : new ArrayList<>(contacts.values())) {
                if (contact.other == null && email.equalsIgnoreCase(contact.email)) {
                    contact.other = account;
                    contacts.put(++lastId, new Contact(lastId, account, contact.owner, null, contact.owner.username, "pending_in"));
                }
            }
        }
        return account;
    }

    private JSONObject register(Request request) throws JSONException {
        String email = request.data.optString("email", "").trim();
        String password = request.data.optString("password", "");
        JSONObject errors = new JSONObject();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("email", new JSONArray().put("Enter a valid email address"));
        } else if (accountsByEmail.containsKey(email.toLowerCase())) {
            errors.put("email", new JSONArray().put("This email is already registered"));
        }
        if (password.length() < 6) {
            errors.put("password", new JSONArray().put("The password needs 6 characters or more"));
        }
        if (errors.length() > 0) {
            JSONObject reply = status("error", "validation", "Registration failed");
            reply.getJSONObject("result").put("data", errors);
            return reply;
        }
        Account account = findOrCreate(email, password);
        verificationCodes.put(newSecret(), account);
        return success(new JSONObject().put("user_id", account.id).put("email", account.email));
    }

    private JSONObject signedInReply(Account account) throws JSONException {
        String token = newSecret();
        accessTokens.put(token, account);
        return success(new JSONObject()
                .put("access_token", token)
                .put("user_id", account.id)
                .put("email", account.email)
                .put("nickname", account.nickname == null ? JSONObject.NULL : account.nickname));
    }

    private JSONObject signIn(Request request) throws JSONException {
        Account account = accountsByEmail.get(request.data.optString("email", "").trim().toLowerCase());
        if (account == null || account.password == null || !account.password.equals(request.data.optString("password"))) {
            return status("access_denied", "wrong_credentials", "Incorrect email or password");
        }
        return signedInReply(account);
    }

    /**
     * A sign-in with a token of another network (the app sends the Facebook access token as
     * "email" and its expiry as "user_id"): the account linked to that token, made on first use.
     */
    private JSONObject sendVerification(Request request) throws JSONException {
        String networkToken = request.data.optString("email", "");
        if (networkToken.isEmpty() || request.data.optLong("user_id", 0) < 0) {
            return status("error_token", null, "No network token");
        }
        Account account = findOrCreate("facebook-" + Integer.toHexString(networkToken.hashCode()) + "@users.invalid", null);
        account.confirmedEmail = true;
        JSONObject reply = signedInReply(account);
        if (request.client != null) {
            registerDevice(account, request.client);
            savePushToken(account, request.client.optString("device_id"), request.data.optString("push_token", ""), false);
        }
        return reply;
    }

    private JSONObject linkNetworkToken(Request request) throws JSONException {
        String network = request.data.optString("network", "");
        if (!network.equals("googleplus") && !network.equals("twitter")) {
            return status("error", null, "Unknown network: " + network);
        }
        String loginToken = newSecret();
        JSONObject login = new JSONObject()
                .put("network", network)
                .put("token", newSecret())
                .put("push_token", request.data.optString("push_token", ""));
        networkLogins.put(loginToken, login);
        return success(new JSONObject().put("login_token", loginToken).put("token", login.getString("token")));
    }

    /** The signed-in account behind a network login's token, once the browser's part is done. */
    private JSONObject requestJson(Request request) throws JSONException {
        String token = request.data.optString("token", "");
        for (JSONObject login : networkLogins.values()) {
            if (login.getString("token").equals(token)) {
                if (!login.has("account")) {
                    return status("auth_expired", "pending", "The login is not completed yet");
                }
                return signedInReply(accountsById.get(login.getInt("account")));
            }
        }
        return status("error_token", null, "Unknown token");
    }

    private JSONObject logout(Request request) throws JSONException {
        accessTokens.values().removeIf(account -> account == request.user);
        socket.signOut(request.user);
        return success(new JSONObject());
    }

    private JSONObject resendLink(Request request) throws JSONException {
        if (request.user.confirmedEmail) {
            return status("error", "confirmed", "The email is already verified");
        }
        verificationCodes.values().removeIf(account -> account == request.user);
        String code = newSecret();
        verificationCodes.put(code, request.user);
        return success(new JSONObject().put("link", "/verify?code=" + code));
    }

    // DEVICES AND PUSH

    private void registerDevice(Account user, JSONObject client) throws JSONException {
        String deviceId = client.optString("device_id", "");
        if (deviceId.isEmpty()) {
            return;
        }
        JSONObject device = user.devices.get(deviceId);
        if (device == null) {
            device = new JSONObject().put("is_shared_device", false);
            user.devices.put(deviceId, device);
        }
        device.put("device_id", deviceId)
                .put("device_name", client.optString("device_name", "Unknown"))
                .put("device_type", client.optString("device_type", "android"))
                .put("api_version", client.optInt("api_version", 0));
    }

    private void savePushToken(Account user, String deviceId, String pushToken, boolean receiveCallsInBackground) throws JSONException {
        JSONObject device = user.devices.get(deviceId);
        if (device != null) {
            device.put("push_token", pushToken).put("receive_calls_in_background", receiveCallsInBackground);
        }
    }

    /** The receive_calls_in_background flag each of the account's devices last sent with its push token. */
    public synchronized List<Boolean> receiveCallsInBackground(String email) {
        List<Boolean> flags = new ArrayList<>();
        for (JSONObject device : accountsByEmail.get(email).devices.values()) {
            if (device.has("receive_calls_in_background")) {
                flags.add(device.optBoolean("receive_calls_in_background"));
            }
        }
        return flags;
    }

    private JSONObject sendPushToken(Request request) throws JSONException {
        String pushToken = request.data.optString("push_token", "");
        if (pushToken.isEmpty() || request.client == null) {
            return status("error", null, "No push token");
        }
        savePushToken(request.user, request.client.optString("device_id"), pushToken,
                request.data.optBoolean("receive_calls_in_background", false));
        pushTokensReceived.add(pushToken);
        return success(new JSONObject());
    }

    private static JSONObject publicDevice(JSONObject device) throws JSONException {
        JSONObject copy = new JSONObject(device.toString());
        copy.remove("push_token");
        copy.remove("receive_calls_in_background");
        return copy;
    }

    private JSONObject getDeviceList(Request request) throws JSONException {
        String myId = request.client == null ? "" : request.client.optString("device_id");
        JSONArray others = new JSONArray();
        JSONObject mine = null;
        for (JSONObject device : request.user.devices.values()) {
            if (device.getString("device_id").equals(myId)) {
                mine = publicDevice(device);
            } else {
                others.put(publicDevice(device));
            }
        }
        if (mine == null) {
            return status("error", null, "Unknown device");
        }
        return success(new JSONObject().put("my_device", mine).put("devices", others));
    }

    private void push(String pushToken, JSONObject message) {
        if (pushToken != null && !pushToken.isEmpty()) {
            pushes.computeIfAbsent(pushToken, t -> new ArrayList<>()).add(message);
        }
    }

    /** Pushes to every device of user that left a push token, and that takes calls if call is set. */
    private void pushToUser(Account user, JSONObject message, boolean call) {
        for (JSONObject device : user.devices.values()) {
            if (!call || device.optBoolean("receive_calls_in_background", false)) {
                push(device.optString("push_token", null), message);
            }
        }
    }

    /**
     * A device channel to another device of the account: both ends meet in it on the socket
     * server. A request that names no channel wants the device's video: it offers (mode 1), and
     * the device is asked by push to connect as a source. A request that names the channel sends
     * its video into it and answers (mode 2): the channel's maker or the device offers.
     */
    private JSONObject createDeviceChannel(Request request) throws JSONException {
        JSONObject target = request.user.devices.get(request.data.optString("device_id", ""));
        if (target == null) {
            return status("error", null, "Unknown device");
        }
        int mode = request.data.has("channel_id") ? 2 : 1;
        String id = mode == 2 ? request.data.getString("channel_id") : "device-" + newSecret();
        boolean made = !channels.containsKey(id);
        Channel channel = channels.computeIfAbsent(id, Channel::new);
        channel.members.add(request.user.id);
        DeviceEnd end = deviceEnds.get(target.getString("device_id"));
        if (end != null && made) {
            end.onChannel(id, mode);
        }
        JSONObject from = request.client == null ? new JSONObject() : request.client;
        if (mode == 1) push(target.optString("push_token", null), new JSONObject()
                .put("type", "connect_as_source")
                .put("channel", id)
                .put("shared_device", 0)
                .put("device_id", from.optString("device_id"))
                .put("device_name", from.optString("device_name"))
                .put("device_type", from.optString("device_type", "android"))
                .put("api_version", from.optInt("api_version")));
        return success(socket.connectReply(request.user).getJSONObject("result").getJSONObject("data")
                .put("channel", id)
                .put("mode", mode)
                .put("secure", request.data.optBoolean("secure", false))
                .put("device_id", target.getString("device_id")));
    }

    // CONTACTS

    private JSONObject myContact(Account account) throws JSONException {
        return new JSONObject()
                .put("contact_id", account.contactId)
                .put("user_id", account.id)
                .put("username", account.username)
                .put("email", account.email)
                .put("confirmed_email", account.confirmedEmail)
                .put("first_name", account.firstName)
                .put("last_name", account.lastName);
    }

    private JSONObject contactJson(Contact contact) throws JSONException {
        JSONObject json = new JSONObject()
                .put("contact_id", contact.id)
                .put("name", contact.name)
                .put("status", contact.status)
                .put("creation_time", Long.toString(contact.created / 1000));
        if (contact.other != null) {
            json.put("user_id", contact.other.id).put("username", contact.other.username).put("email", contact.other.email);
        } else {
            json.put("email", contact.email);
        }
        if (contact.channel != null) {
            Channel channel = channels.get(contact.channel);
            JSONObject im = new JSONObject().put("channel", contact.channel);
            if (!channel.messages.isEmpty()) {
                im.put("last_message_id", channel.messages.get(channel.messages.size() - 1).getString("id"));
            }
            json.put("im", im);
        }
        return json;
    }

    private JSONObject getContactList(Request request) throws JSONException {
        JSONArray list = new JSONArray();
        for (Contact contact : contacts.values()) {
            if (contact.owner == request.user) {
                list.put(contactJson(contact));
            }
        }
        return success(new JSONObject()
                .put("my_contact", myContact(request.user))
                .put("contact_list", list)
                .put("revision", request.user.revision));
    }

    private Contact findContact(Account owner, Account other) {
        for (Contact contact : contacts.values()) {
            if (contact.owner == owner && contact.other == other) {
                return contact;
            }
        }
        return null;
    }

    private void contactListChanged(Account account) throws JSONException {
        account.revision++;
        socket.sendEvent(account.id, "contact_list_changed", new JSONObject().put("revision", account.revision));
    }

    private JSONObject contactOperation(Request request) throws JSONException {
        String operation = request.data.optString("operation_type", "");
        if (operation.equals("add")) {
            return addContact(request);
        }
        Contact contact = contacts.get(request.data.optInt("contact_id", -1));
        if (contact == null || contact.owner != request.user) {
            return status("error", "no_such_contact", "No such contact");
        }
        Contact mirror = contact.other == null ? null : findContact(contact.other, request.user);
        switch (operation) {
            case "approve":
                if (!contact.status.equals("pending_in")) {
                    return status("error", "wrong_state", "Nothing to approve");
                }
                contact.status = "linked";
                if (mirror != null) {
                    mirror.status = "linked";
                    Channel channel = channels.computeIfAbsent("im-" + newSecret(), Channel::new);
                    channel.members.add(contact.owner.id);
                    channel.members.add(mirror.owner.id);
                    contact.channel = channel.id;
                    mirror.channel = channel.id;
                }
                break;
            case "decline":
                if (!contact.status.equals("pending_in")) {
                    return status("error", "wrong_state", "Nothing to decline");
                }
                contacts.remove(contact.id);
                if (mirror != null) {
                    mirror.status = "declined";
                }
                break;
            case "ban":
                contact.status = "banned";
                break;
            case "unban":
                if (!contact.status.equals("banned")) {
                    return status("error", "wrong_state", "The contact is not banned");
                }
                contact.status = contact.channel != null ? "linked" : mirror != null && mirror.status.equals("pending_out") ? "pending_in" : "declined";
                break;
            case "delete":
                contacts.remove(contact.id);
                if (mirror != null) {
                    contacts.remove(mirror.id);
                }
                break;
            case "change":
                String name = request.data.optString("name", "").trim();
                if (name.isEmpty()) {
                    return status("error", "empty_name", "The name is empty");
                }
                contact.name = name;
                break;
            default:
                return status("invalid_command", null, "Unknown operation: " + operation);
        }
        contactListChanged(request.user);
        if (mirror != null && !operation.equals("change") && !operation.equals("ban") && !operation.equals("unban")) {
            contactListChanged(mirror.owner);
        }
        return success(new JSONObject().put("contact", contactJson(contact)));
    }

    private JSONObject addContact(Request request) throws JSONException {
        String email = request.data.optString("email", "").trim();
        String username = request.data.optString("username", "").trim();
        Account other = null;
        if (!username.isEmpty()) {
            for (Account account : accountsById.values()) {
                if (account.username.equalsIgnoreCase(username)) {
                    other = account;
                }
            }
            if (other == null) {
                return status("error", "no_such_user", "No user named " + username);
            }
        } else if (!email.isEmpty()) {
            other = accountsByEmail.get(email.toLowerCase());
        } else {
            return status("error", "empty", "Give a user name or an email");
        }
        if (other == request.user) {
            return status("error", "self", "You cannot add yourself");
        }
        if (other != null && findContact(request.user, other) != null) {
            return status("error", "exists", "Already in the contact list");
        }
        String name = request.data.optString("name", "").trim();
        if (name.isEmpty()) {
            name = other != null ? other.username : email;
        }
        Contact contact = new Contact(++lastId, request.user, other, other == null ? email : null, name, "pending_out");
        contacts.put(contact.id, contact);
        contactListChanged(request.user);
        if (other != null) {
            Contact mirror = findContact(other, request.user);
            if (mirror == null) {
                contacts.put(++lastId, new Contact(lastId, other, request.user, null, request.user.username, "pending_in"));
            }
            contactListChanged(other);
        }
        return success(new JSONObject().put("contact", contactJson(contact)));
    }

    /**
     * A new email must be free and is unconfirmed until its link is opened; field errors come back
     * as status error with a list of messages per field.
     */
    private JSONObject updateProfile(Request request) throws JSONException {
        Account user = request.user;
        String email = request.data.optString("email", user.email).trim();
        if (!email.equalsIgnoreCase(user.email)) {
            String error = !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Enter a valid email address"
                    : accountsByEmail.containsKey(email.toLowerCase()) ? "This email is already registered" : null;
            if (error != null) {
                JSONObject reply = status("error", "validation", "The profile was not saved");
                reply.getJSONObject("result").put("data", new JSONObject().put("email", new JSONArray().put(error)));
                return reply;
            }
            accountsByEmail.remove(user.email.toLowerCase());
            accountsByEmail.put(email.toLowerCase(), user);
            user.email = email;
            user.confirmedEmail = false;
            verificationCodes.values().removeIf(account -> account == user);
            verificationCodes.put(newSecret(), user);
        }
        user.firstName = request.data.optString("first_name", user.firstName);
        user.lastName = request.data.optString("last_name", user.lastName);
        if (!request.data.optString("username").isEmpty()) {
            user.username = request.data.getString("username");
        }
        String nickname = (user.firstName + " " + user.lastName).trim();
        user.nickname = nickname.isEmpty() ? null : nickname;
        contactListChanged(user);
        return success(new JSONObject().put("contact", myContact(user)));
    }

    /**
     * A call channel with the contact whose id the app sends as "url"; the contact is invited
     * over the socket, or by push on devices that take calls in the background.
     */
    private JSONObject getCallChannel(Request request) throws JSONException {
        // "url" holds the other's user id, as both of the app's callers send it.
        Contact contact = null;
        for (Contact each : contacts.values()) {
            if (each.owner == request.user && each.other != null && each.other.id == request.data.optInt("url", -1)) {
                contact = each;
            }
        }
        if (contact == null || contact.other == null || !contact.status.equals("linked")) {
            return status("error", "no_such_contact", "No linked contact");
        }
        Contact mirror = findContact(contact.other, request.user);
        if (mirror == null || mirror.status.equals("banned")) {
            return status("access_denied", "banned", "The contact does not take calls");
        }
        Channel channel = channels.computeIfAbsent("call-" + newSecret(), Channel::new);
        channel.members.add(request.user.id);
        channel.members.add(contact.other.id);
        JSONObject invitation = new JSONObject()
                .put("channel", channel.id)
                .put("from", new JSONObject().put("user_id", Integer.toString(request.user.id)));
        if (!socket.sendEvent(contact.other.id, "video_call_invitation", invitation)) {
            pushToUser(contact.other, new JSONObject()
                    .put("type", "GUESTS_VIDEO_CALL")
                    .put("user_id", Integer.toString(request.user.id))
                    .put("channel", channel.id)
                    .put("contact_name", mirror.name), true);
        }
        return success(new JSONObject().put("channel", channel.id));
    }

    /** A call's end, kept as a message of the contact's chat channel ("contact_id" holds the duration). */
    private JSONObject postContactAction(Request request) throws JSONException {
        Channel channel = channels.get(request.data.optString("channel_secret", ""));
        if (channel == null || !channel.members.contains(request.user.id)) {
            return status("error", "no_such_channel", "No such channel");
        }
        JSONObject call = new JSONObject()
                .put("status", request.data.optString("action", "ended"))
                .put("duration", Integer.toString(request.data.optInt("contact_id", 0)));
        addMessage(channel, request.user, "", new JSONObject().put("call", call));
        return success(new JSONObject());
    }

    // MESSAGES

    private Channel memberChannel(Request request) {
        Channel channel = channels.get(request.data.optString("channel", ""));
        return channel != null && channel.members.contains(request.user.id) ? channel : null;
    }

    private JSONObject addMessage(Channel channel, Account from, String text, JSONObject extensions) throws JSONException {
        JSONObject message = new JSONObject()
                .put("id", Integer.toString(++lastMessageId))
                .put("channel", channel.id)
                .put("from", new JSONObject().put("user_id", Integer.toString(from.id)))
                .put("message", text)
                .put("time", Long.toString(System.currentTimeMillis() / 1000));
        if (extensions != null) {
            message.put("extensions", extensions);
        }
        channel.messages.add(message);
        channel.lastRead.put(from.id, lastMessageId);
        for (int member : channel.members) {
            if (member != from.id) {
                socket.sendEvent(member, "channel_message", new JSONObject(message.toString()).put("type", "chat"));
            }
        }
        return message;
    }

    private JSONObject messageFor(Channel channel, JSONObject message, Account reader) throws JSONException {
        int read = channel.lastRead.getOrDefault(reader.id, 0);
        return new JSONObject(message.toString()).put("read", Integer.parseInt(message.getString("id")) <= read);
    }

    private JSONObject sendMessage(Request request) throws JSONException {
        Channel channel = memberChannel(request);
        if (channel == null) {
            return status("error", "no_such_channel", "No such channel");
        }
        String text = request.data.optString("text", "");
        if (text.isEmpty()) {
            return status("error", "empty", "The message is empty");
        }
        JSONObject message = addMessage(channel, request.user, text, null);
        return success(new JSONObject().put("id", message.getString("id")).put("time", message.getString("time")));
    }

    private JSONObject getNewMessages(Request request) throws JSONException {
        Channel channel = memberChannel(request);
        if (channel == null) {
            return status("error", "no_such_channel", "No such channel");
        }
        int after = request.data.optInt("message_id", 0);
        int read = channel.lastRead.getOrDefault(request.user.id, 0);
        JSONArray list = new JSONArray();
        int unread = 0;
        for (JSONObject message : channel.messages) {
            int id = Integer.parseInt(message.getString("id"));
            if (id > after) {
                list.put(messageFor(channel, message, request.user));
            }
            if (id > read) {
                unread++;
            }
        }
        return success(new JSONObject().put("total_unread", Integer.toString(unread)).put("messages", list));
    }

    private static final int HISTORY_PAGE = 20;

    /** Up to HISTORY_PAGE messages before message_id (all, from the newest, when it is 0 or less). */
    private JSONObject getMessagesHistory(Request request) throws JSONException {
        Channel channel = memberChannel(request);
        if (channel == null) {
            return status("error", "no_such_channel", "No such channel");
        }
        int before = request.data.optInt("message_id", 0);
        List<JSONObject> older = new ArrayList<>();
        for (JSONObject message : channel.messages) {
            if (before <= 0 || Integer.parseInt(message.getString("id")) < before) {
                older.add(message);
            }
        }
        int from = Math.max(0, older.size() - HISTORY_PAGE);
        JSONArray list = new JSONArray();
        for (JSONObject message : older.subList(from, older.size())) {
            list.put(messageFor(channel, message, request.user));
        }
        return success(new JSONObject().put("messages", list).put("end", from == 0));
    }

    private JSONObject updateMessage(Request request) throws JSONException {
        Channel channel = memberChannel(request);
        if (channel == null) {
            return status("error", "no_such_channel", "No such channel");
        }
        if (!"mark_read".equals(request.data.optString("action"))) {
            return status("invalid_command", null, "Unknown action");
        }
        int id = request.data.optInt("id", 0);
        if (id > channel.lastRead.getOrDefault(request.user.id, 0)) {
            channel.lastRead.put(request.user.id, id);
        }
        return success(new JSONObject());
    }

    // FOR THE SOCKET SERVER

    synchronized boolean isChannelMember(String channelId, int userId) {
        Channel channel = channels.get(channelId);
        return channel != null && channel.members.contains(userId);
    }

    /** The users whose contact lists show userId as linked, who hear of its presence. */
    synchronized List<Integer> linkedContacts(int userId) {
        List<Integer> linked = new ArrayList<>();
        for (Contact contact : contacts.values()) {
            if (contact.other != null && contact.other.id == userId && contact.status.equals("linked")) {
                linked.add(contact.owner.id);
            }
        }
        return linked;
    }
}
