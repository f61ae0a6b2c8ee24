/*
 * A working replacement of the Talrozo shop server for this app, for tests and local runs.
 *
 * It answers every call the app's DataLoader makes (POST <base><endpoint>.xml with a form body)
 * from an in-memory shop seeded by stubs/shop-data.xml (or the file named by the system property
 * shop.data). Baskets, wishlists, customers, orders, payments and messages change as the app calls
 * it; nothing is written back to the file. Card payments go through a plain stand-in gateway page
 * (GET /pay) that marks nothing paid: a test calls markPaid(reference) itself.
 */
package com.talrozo.shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ShopServer {
	public static final String EMPTY_SESSION = "00000000-0000-0000-0000-000000000000";
	static final String ERROR = "<response><code>500</code></response>";
	static final String[] TYPES = { "Books", "Magazines", "Newspapers", "Music", "DVDs", "Educational Toys", "Accessories", "Videos",
			"eBooks", "Audio" };
	static final BigDecimal ZERO = new BigDecimal("0.00");

	private final HttpServer http;
	private final ExecutorService pool;
	private final String root;
	private final byte[] png;

	// the seed, changed in place by the calls
	private final Rec shop;
	private final Map<String, Rec> products = new LinkedHashMap<String, Rec>();
	private final Map<String, String> categoryOfSub = new HashMap<String, String>();
	private final List<Rec> customers;
	private final List<Rec> basket = new ArrayList<Rec>();
	private final List<Rec> wishlist = new ArrayList<Rec>();
	private final Map<String, Rec> payments = new LinkedHashMap<String, Rec>();
	private final List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
	private long seq = 100000;

	private ShopServer(String host, int port) throws Exception {
		shop = load(new File(System.getProperty("shop.data", "stubs/shop-data.xml")));
		int rank = 0;
		for (Rec p : shop.first("products").all("product")) {
			p.put("rank", rank++);
			products.put(p.get("id"), p);
		}
		for (Rec nav : shop.first("menu").all("nav")) {
			for (Rec cat : nav.all("category")) {
				for (Rec sub : cat.all("sub")) {
					categoryOfSub.put(sub.get("id"), cat.get("id"));
				}
			}
		}
		customers = shop.first("customers").kids;
		png = placeholderPng();

		http = HttpServer.create(new InetSocketAddress(host, port), 0);
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "shop-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
		root = "http://" + host + ":" + http.getAddress().getPort();
	}

	public static ShopServer start(String host, int port) {
		try {
			return new ShopServer(host, port);
		} catch (Exception e) {
			throw new IllegalStateException("Shop server could not start: " + e, e);
		}
	}

	public String getBaseUrl() {
		return root + "/api/";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The only way a card payment becomes paid: the test's own call, for a PayUReference. */
	public synchronized void markPaid(String payUReference) {
		Rec pay = payments.get(payUReference);
		if (pay == null) {
			throw new IllegalArgumentException("Unknown payment reference " + payUReference);
		}
		if ("1".equals(pay.get("paid"))) {
			return;
		}
		pay.put("paid", "1");
		Rec c = customer(pay.get("customer"));
		if ("AccountPayment".equals(pay.get("type"))) {
			BigDecimal amount = new BigDecimal(pay.get("amount"));
			Rec acc = account(c);
			BigDecimal due = new BigDecimal(acc.get("amountDue")).subtract(amount).max(ZERO);
			BigDecimal dueNow = new BigDecimal(acc.get("paymentNowDue")).subtract(amount).max(ZERO);
			acc.put("amountDue", money(due)).put("paymentNowDue", money(dueNow));
			if (dueNow.signum() == 0) {
				acc.put("overDueDays", "0");
			}
			c.add(new Rec("transaction").put("date", now()).put("description", "Card payment " + pay.get("merchant"))
					.put("amount", "-" + money(amount)).put("balance", money(due)));
		} else {
			Map<String, String> order = order(pay.get("merchant"));
			order.put("Status", "Paid");
			for (Rec pending : c.all("pending")) {
				if (order.get("OrderId").equals(pending.get("order"))) {
					pending.put("status", "Processing");
				}
			}
			addToLibrary(c, order);
		}
	}

	/** Every placed order's stored request fields (addOrder and card orders), oldest first. */
	public synchronized List<Map<String, String>> getOrders() {
		List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
		for (Map<String, String> o : orders) {
			copy.add(new LinkedHashMap<String, String>(o));
		}
		return copy;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ShopServer server = start("127.0.0.1", port);
		System.out.println(server.getBaseUrl());
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/api/") && path.endsWith(".xml")) {
				String name = path.substring(5, path.length() - 4);
				Req q = new Req(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), ex.getRequestURI().getRawQuery());
				String xml;
				try {
					synchronized (this) {
						xml = api(name, q);
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
					xml = ERROR;
				}
				send(ex, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/images/")) {
				send(ex, "image/png", png);
			} else if (path.startsWith("/downloads/")) {
				send(ex, "text/plain; charset=UTF-8", ("Placeholder download " + path.substring(11) + " from the shop server stand-in.\n")
						.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/pay")) {
				String ref = new Req("", ex.getRequestURI().getRawQuery()).raw("ref").trim();
				send(ex, "text/html; charset=UTF-8", payPage(ref).getBytes(StandardCharsets.UTF_8));
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized String payPage(String ref) {
		Rec pay = payments.get(ref);
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>Card payment</title></head><body>"
				+ "<h1>Card payment</h1>");
		if (pay == null) {
			sb.append("<p>Unknown payment reference.</p>");
		} else {
			String amount = pay.get("amount");
			sb.append("<p>Reference ").append(Xml.esc(ref)).append(", merchant reference ").append(Xml.esc(pay.get("merchant")))
					.append(", amount R ").append(Xml.esc(amount)).append(".</p>")
					.append("<p>This test gateway takes no card details.</p>")
					.append("<p><a id=\"return\" href=\"https://lb/result?ref=").append(Xml.esc(ref)).append("\">Return to shop</a></p>");
		}
		sb.append("<p><a id=\"cancel\" href=\"https://lb/cancel\">Cancel</a></p></body></html>");
		return sb.toString();
	}

	private String api(String name, Req q) {
		return switch (name) {
		case "updatePersonalDetails" -> updatePersonalDetails(q);
		case "updateEmailAddress" -> updateEmailAddress(q);
		case "changePassword" -> changePassword(q);
		case "updateCustomerAddress" -> saveAddress(q, false);
		case "addCustomerAddress" -> saveAddress(q, true);
		case "updateContactDetails" -> updateContactDetails(q);
		case "updateClubInformationDetails" -> updateClubInformationDetails(q);
		case "validateClubMemberNumber" -> validateClubMemberNumber(q);
		case "registerCustomer" -> register(q, false);
		case "joinCustomer" -> register(q, true);
		case "forgotPassword" -> forgotPassword(q);
		case "login" -> login(q);
		case "getCustomerByGuid" -> getCustomerByGuid(q);
		case "getTitleList" -> lookup("titles");
		case "getCountryList" -> lookup("countries");
		case "getSuburbAndPostalCodesList" -> suburbs(q);
		case "getClosestPostnetStores" -> postnet(q);
		case "getShippingCost" -> shippingCost(q);
		case "getCustomerAddresses" -> getCustomerAddresses(q);
		case "getSpecialOffersMinimal" -> specials();
		case "getFeaturedProductsMinimal" -> featured();
		case "getLeaderProductsByClubMinimal" -> leaders();
		case "getFullHeaderMenuMinimal" -> menu();
		case "getProductsBySubcategoryIdPaginationMinimal" -> bySubcategory(q);
		case "searchProductsPagination" -> search(q, false);
		case "searchProductsByFieldPagination" -> search(q, true);
		case "getProductById" -> productById(q);
		case "getRecruiterGifts" -> recruiterGifts();
		case "getRecruiterProducts" -> recruiterProducts();
		case "getAllCartItemsByGuidMinimal" -> cart(q);
		case "addToBasket" -> addRow(q, basket, "BasketItem", "BasketId");
		case "addToWishList" -> addRow(q, wishlist, "WishListItem", "WishListId");
		case "deleteFromBasket" -> deleteRows(q, basket, "BasketItemList");
		case "deleteFromWishList" -> deleteRows(q, wishlist, "WishListItemList");
		case "updateBasket" -> updateBasket(q);
		case "moveBasketItemsToWishList" -> moveRows(q, basket, wishlist, "BasketItemList");
		case "moveWishListItemsToBasket" -> moveRows(q, wishlist, basket, "WishListItemList");
		case "getAllCustomerOrders" -> completedOrders(q);
		case "getAllPendingOrders" -> pendingOrders(q);
		case "getCustomerOrderDetail" -> orderDetail(q);
		case "getAllCustomerTransactions" -> transactions(q);
		case "getCustomerAccountInfo" -> accountInfo(q);
		case "getCustomerLibraryItemsPaged" -> library(q);
		case "addOrder" -> addOrder(q);
		case "doSetTransaction" -> doSetTransaction(q);
		case "doGetTransaction" -> doGetTransaction(q);
		case "getUnreadMessageCount" -> unreadCount(q);
		case "getReceivedMessagesForCustomer" -> messages(q, "received", "ReceivedMessages", "TalrozoMessage");
		case "getSentMessagesForCustomer" -> messages(q, "sent", "SentMessages", "CustomerMessage");
		case "markMessageAsRead" -> markMessageAsRead(q);
		case "sendMessageToTalrozo" -> sendMessage(q);
		default -> ERROR;
		};
	}

	// ------------------------------------------------------------------------------------------------ replies

	private static String success() {
		return new Xml().el("Acknowledge", "Success").toString();
	}

	private static String fail(String message) {
		return new Xml().el("Acknowledge", "ValidationFailure").open("ResponseResult").open("ValidationList").open("ValidationInfo")
				.el("Message", message).close("ValidationInfo").close("ValidationList").close("ResponseResult").toString();
	}

	private static String notLoggedIn() {
		return fail("Please log in again.");
	}

	// ------------------------------------------------------------------------------------------------ profile

	private String updatePersonalDetails(Req q) {
		Rec c = customer(q.get("CustomerGuid"));
		if (c == null) {
			return notLoggedIn();
		}
		String first = q.get("PersonalDetails", "FirstName").trim();
		String surname = q.get("PersonalDetails", "Surname").trim();
		if (first.isEmpty() || surname.isEmpty()) {
			return fail("Please enter your first name and surname.");
		}
		c.put("titleId", q.get("PersonalDetails", "TitleId").trim()).put("firstName", first).put("surname", surname)
				.put("languageId", q.get("PersonalDetails", "LanguageId").trim()).put("updated", now());
		return success();
	}

	private String updateEmailAddress(Req q) {
		Rec c = customer(q.get("CustomerGuid"));
		if (c == null) {
			return notLoggedIn();
		}
		String email = q.get("EmailAddressInfo", "EmailAddress").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return fail("Please enter a valid email address.");
		}
		Rec other = customerByEmail(email);
		if (other != null && other != c) {
			return fail("This email address is already used by another account.");
		}
		c.put("email", email).put("updated", now());
		return success();
	}

	private String changePassword(Req q) {
		Rec c = customer(q.get("CustomerGuid"));
		if (c == null) {
			return notLoggedIn();
		}
		String password = q.get("ChangePassword", "NewPassword");
		if (!c.get("password").equals(q.get("ChangePassword", "OldPassword"))) {
			return fail("Your current password is not correct.");
		}
		if (password.isEmpty() || !password.equals(q.get("ChangePassword", "ConfirmPassword"))) {
			return fail("The new passwords do not match.");
		}
		c.put("password", password).put("updated", now());
		return success();
	}

	private String updateClubInformationDetails(Req q) {
		Rec c = customer(q.get("CustomerGuid"));
		if (c == null) {
			return notLoggedIn();
		}
		c.put("optOut", "0".equals(q.get("ClubInformation", "ReceiveSpecialOffers").trim()) ? "true" : "false");
		return success();
	}

	private static String addressError(String line1, String city, String postalCode) {
		if (line1.trim().isEmpty()) {
			return "Please enter the first address line.";
		}
		if (city.trim().isEmpty()) {
			return "Please enter the city or town.";
		}
		if (postalCode.trim().isEmpty()) {
			return "Please enter the postal code.";
		}
		return null;
	}

	/** addCustomerAddress and updateCustomerAddress: delivery addresses, type 2. */
	private String saveAddress(Req q, boolean add) {
		Rec c = customer(q.get("CustomerGuid"));
		if (c == null) {
			return notLoggedIn();
		}
		String p = "CustomerAddress";
		String error = addressError(q.get(p, "AddressLine1"), q.get(p, "City"), q.get(p, "PostalCode"));
		if (error != null) {
			return fail(error);
		}
		Rec a;
		if (add) {
			a = c.add(new Rec("address").put("id", next()).put("type", "Delivery").put("typeId", "2").put("postalDefault", "0"));
		} else {
			a = null;
			for (Rec r : c.all("address")) {
				if (r.get("id").equals(q.get(p, "CustomerAddressId").trim())) {
					a = r;
				}
			}
			if (a == null) {
				return fail("This address could not be found.");
			}
		}
		String country = q.get(p, "CountryId").trim();
		a.put("line1", q.get(p, "AddressLine1").trim()).put("line2", q.get(p, "AddressLine2").trim()).put("city", q.get(p, "City").trim())
				.put("postcode", q.get(p, "PostalCode").trim()).put("country", country.isEmpty() ? "29" : country).put("active", "1");
		if (flag(q.get(p, "DeliveryDefaultFlag"))) {
			setDefault(c, a, "deliveryDefault");
			c.kids.removeAll(c.all("lastUsed"));
		} else if (add) {
			a.put("deliveryDefault", "0");
		}
		return success();
	}

	private String updateContactDetails(Req q) {
		Rec c = customer(q.get("CustomerGuid"));
		if (c == null) {
			return notLoggedIn();
		}
		String p = "ContactDetails][CustomerAddress";
		String error = addressError(q.get(p, "AddressLine1"), q.get(p, "City"), q.get(p, "PostalCode"));
		String cell = q.get("ContactDetails", "CustomerContact", "CellPhoneNumber").trim();
		String phone = q.get("ContactDetails", "CustomerContact", "ContactNumber").trim();
		if (error == null && !(cell + phone).matches("[0-9]*")) {
			error = "Contact numbers may contain digits only.";
		}
		if (error == null && cell.isEmpty() && phone.isEmpty()) {
			error = "Please enter a contact number.";
		}
		if (error != null) {
			return fail(error);
		}
		Rec a = null;
		for (Rec r : c.all("address")) {
			if (r.get("id").equals(q.get(p, "CustomerAddressId").trim())) {
				a = r;
			}
		}
		if (a == null) {
			a = c.add(new Rec("address").put("id", next()).put("deliveryDefault", "0"));
		}
		String country = q.get(p, "CountryId").trim();
		a.put("type", "Postal").put("typeId", "1").put("line1", q.get(p, "AddressLine1").trim()).put("line2", q.get(p, "AddressLine2").trim())
				.put("city", q.get(p, "City").trim()).put("postcode", q.get(p, "PostalCode").trim())
				.put("country", country.isEmpty() ? "29" : country).put("active", "1");
		setDefault(c, a, "postalDefault");
		if (flag(q.get(p, "DeliveryDefaultFlag"))) {
			setDefault(c, a, "deliveryDefault");
		}
		Rec contact = contact(c);
		contact.put("cell", cell).put("phone", phone);
		c.put("updated", now());
		return success();
	}

	private String validateClubMemberNumber(Req q) {
		Rec m = member(q.get("ValidateClubMember", "MemberNumber"));
		String dob = q.get("ValidateClubMember", "DateOfBirth").trim();
		boolean valid = m != null && dob.length() >= 10 && m.get("dob").equals(dob.substring(0, 10))
				&& m.get("surname").equalsIgnoreCase(q.get("ValidateClubMember", "Surname").trim());
		return new Xml().el("IsValidClubMember", valid ? 1 : 0).toString();
	}

	/** registerCustomer (types 1 and 2) and joinCustomer (type 3). */
	private String register(Req q, boolean join) {
		String c = "Customer";
		String a = "Customer][CustomerAddresses][CustomerRegistrationAddress";
		String k = "Customer][CustomerContacts][CustomerRegistrationContact";
		String email = q.get(c, "EmailAddress").trim();
		String password = q.get(c, "Password");
		String memberNumber = q.get(c, "MemberNumber").trim();
		String dob = q.get(c, "DateOfBirth").trim();
		if (q.get(c, "FirstName").trim().isEmpty() || q.get(c, "Surname").trim().isEmpty()) {
			return fail("Please enter your first name and surname.");
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return fail("Please enter a valid email address.");
		}
		if (password.isEmpty() || !password.equals(q.get(c, "ConfirmPassword"))) {
			return fail("The passwords do not match.");
		}
		if ("false".equals(q.get(c, "TOCFlag").trim())) {
			return fail("Please accept the terms and conditions.");
		}
		if (customerByEmail(email) != null) {
			return fail("An account with this email address already exists.");
		}
		String error = addressError(q.get(a, "AddressLine1"), q.get(a, "City"), q.get(a, "PostalCode"));
		if (error != null) {
			return fail(error);
		}
		String gift = q.get("FreeGiftProductId").trim();
		List<String> chosen = new ArrayList<String>();
		for (String id : q.list("RecruiterProductIds")) {
			if (!id.trim().isEmpty()) {
				chosen.add(id.trim());
			}
		}
		Rec linked = null;
		if (join) {
			if (recruiter("gift", gift) == null) {
				return fail("Please choose your free gift.");
			}
			if (chosen.isEmpty() || chosen.size() > 3) {
				return fail("Please choose up to three welcome books.");
			}
			for (String id : chosen) {
				if (recruiter("product", id) == null) {
					return fail("Product " + id + " is not a welcome offer.");
				}
			}
		} else if (!memberNumber.isEmpty()) {
			linked = member(memberNumber);
			if (linked == null) {
				return fail("We could not find club member number " + memberNumber + ".");
			}
			if (!linked.get("email").isEmpty()) {
				return fail("This club member already has an online account. Please log in.");
			}
		}

		Rec cust = linked;
		if (cust == null) {
			cust = new Rec("customer").put("id", next()).put("member", join ? "1" : "0").put("created", now());
			cust.put("memberNumber", join ? "40" + next() : "").put("dob", dob.length() >= 10 ? dob.substring(0, 10) : dob);
			customers.add(cust);
		}
		String first = q.get(c, "FirstName").trim();
		cust.put("guid", UUID.randomUUID().toString()).put("email", email).put("password", password).put("firstName", first)
				.put("surname", q.get(c, "Surname").trim()).put("initials", first.substring(0, 1)).put("titleId", q.get(c, "TitleId").trim())
				.put("languageId", q.get(c, "LanguageId").trim()).put("nationalityId", q.get(c, "NationalityId").trim())
				.put("identityNumber", q.get(c, "IdentityNumber").trim()).put("optOut", "true".equals(q.get(c, "OptOut").trim()) ? "true" : "false")
				.put("updated", now());
		String country = q.get(a, "CountryId").trim();
		Rec address = cust.add(new Rec("address").put("id", next()).put("type", "Postal").put("typeId", "1")
				.put("line1", q.get(a, "AddressLine1").trim()).put("line2", q.get(a, "AddressLine2").trim()).put("city", q.get(a, "City").trim())
				.put("postcode", q.get(a, "PostalCode").trim()).put("country", country.isEmpty() ? "29" : country).put("active", "1")
				.put("deliveryDefault", "0"));
		setDefault(cust, address, "postalDefault");
		if (defaultAddress(cust, "deliveryDefault") == null) {
			address.put("deliveryDefault", "1");
		}
		contact(cust).put("cell", q.get(k, "CellPhoneNumber").trim()).put("phone", q.get(k, "ContactNumber").trim());
		if (join) {
			cust.put("joinGift", gift).put("joinProducts", String.join(",", chosen));
			Rec acc = account(cust);
			BigDecimal total = ZERO;
			Rec g = products.get(gift);
			cust.addFirst(new Rec("pending").put("date", now()).put("description", "Free gift: " + g.get("title")).put("quantity", "1")
					.put("amount", "0.00").put("status", "Processing"));
			for (String id : chosen) {
				BigDecimal price = new BigDecimal(recruiter("product", id).get("welcome"));
				total = total.add(price);
				cust.addFirst(new Rec("pending").put("date", now()).put("description", products.get(id).get("title")).put("quantity", "1")
						.put("amount", money(price)).put("status", "Processing"));
			}
			acc.put("amountDue", money(total)).put("paymentNowDue", "0.00");
			cust.add(new Rec("transaction").put("date", now()).put("description", "Welcome pack").put("amount", money(total))
					.put("balance", money(total)));
		}
		return success();
	}

	private String forgotPassword(Req q) {
		String email = q.get("ForgotPasswordDto", "Email").trim();
		if (email.isEmpty()) {
			return fail("Please enter your email address.");
		}
		if (customerByEmail(email) == null) {
			return fail("No account was found for this email address.");
		}
		return success();
	}

	private String login(Req q) {
		Rec c = customerByEmail(q.get("LoginDto", "Email").trim());
		if (c == null || !c.get("password").equals(q.get("LoginDto", "Password"))) {
			return new Xml().el("ValidCredentials", 0).el("CustomerGuid", "").el("IsClubMember", 0).toString();
		}
		c.put("lastLogin", now());
		String session = q.get("LoginDto", "SessionGuid").trim();
		if (isSession(session)) {
			String owner = "c:" + c.get("guid");
			for (Rec r : rows(basket, "s:" + session)) {
				Rec same = row(basket, owner, r.get("product"));
				if (same == null) {
					r.put("owner", owner);
				} else {
					same.put("qty", Integer.parseInt(same.get("qty")) + Integer.parseInt(r.get("qty")));
					basket.remove(r);
				}
			}
			for (Rec r : rows(wishlist, "s:" + session)) {
				if (row(wishlist, owner, r.get("product")) == null) {
					r.put("owner", owner);
				} else {
					wishlist.remove(r);
				}
			}
		}
		return new Xml().el("ValidCredentials", 1).el("CustomerGuid", c.get("guid")).el("IsClubMember", c.get("member")).toString();
	}

	private String getCustomerByGuid(Req q) {
		Rec c = customer(q.get("CustomerGuid"));
		if (c == null) {
			return new Xml().toString();
		}
		boolean member = "1".equals(c.get("member"));
		Xml x = new Xml().open("Customer");
		x.el("Active", 1).el("ActiveFlag", 1).el("ClubId", 2).el("ClubMemberIndicator", member ? 1 : 0)
				.el("CommunicationLanguageId", c.get("languageId")).el("CreateTimeStamp", c.get("created")).el("CustomerGuid", c.get("guid"))
				.el("CustomerId", c.get("id")).el("DateOfBirth", c.get("dob").isEmpty() ? "" : c.get("dob") + "T00:00:00")
				.el("EmailAddress", c.get("email")).el("FirstName", c.get("firstName")).el("GenderId", "")
				.el("HermesCustomerNumber", c.get("memberNumber")).el("IdentityNumber", c.get("identityNumber")).el("Initials", c.get("initials"))
				.el("LanguageId", c.get("languageId")).el("LastLoginDate", c.get("lastLogin")).el("MemberNumber", c.get("memberNumber"))
				.el("MemberStatusId", member ? 1 : 0).el("NationalityId", c.get("nationalityId"))
				.el("NewsLetterFlag", "true".equals(c.get("optOut")) ? 0 : 1).el("OptOut", "true".equals(c.get("optOut")) ? "true" : "false")
				.el("Surname", c.get("surname")).el("TOCFlag", 1).el("TitleId", c.get("titleId")).el("UpdateTimeStamp", c.get("updated"));
		Rec contact = contact(c);
		x.open("CustomerContacts").open("CustomerContact").el("CustomerContactId", contact.get("id")).el("CellPhoneNumber", contact.get("cell"))
				.el("ContactNumber", contact.get("phone")).close("CustomerContact").close("CustomerContacts");
		x.open("CustomerAddresses");
		for (Rec a : c.all("address")) {
			address(x, "CustomerAddress", a);
		}
		return x.close("CustomerAddresses").close("Customer").toString();
	}

	private String getCustomerAddresses(Req q) {
		Rec c = customer(q.get("CustomerGuid"));
		Xml x = new Xml();
		if (c == null) {
			return x.el("DefaultDeliveryAddress", "").el("CustomerAddressList", "").toString();
		}
		Rec def = c.first("lastUsed");
		for (Rec a : c.all("address")) {
			if (def != null && a.get("id").equals(def.get("id"))) {
				def = a;
			}
		}
		if (def == null) {
			def = defaultAddress(c, "deliveryDefault");
		}
		if (def == null) {
			x.el("DefaultDeliveryAddress", "");
		} else {
			address(x, "DefaultDeliveryAddress", def);
		}
		x.open("CustomerAddressList");
		for (Rec a : c.all("address")) {
			if ("1".equals(a.get("active"))) {
				address(x, "CustomerAddress", a);
			}
		}
		return x.close("CustomerAddressList").toString();
	}

	private static void address(Xml x, String tag, Rec a) {
		x.open(tag).el("ActiveFlag", a.get("active")).el("AddressLine1", a.get("line1")).el("AddressLine2", a.get("line2"))
				.el("AddressType", a.get("type")).el("AddressTypeId", a.get("typeId")).el("City", a.get("city")).el("CountryId", a.get("country"))
				.el("CustomerAddressId", a.get("id")).el("DeliveryDefaultFlag", a.get("deliveryDefault")).el("PostalCode", a.get("postcode"))
				.el("PostalDefaultFlag", a.get("postalDefault")).close(tag);
	}

	// ------------------------------------------------------------------------------------------------ lookups

	private String lookup(String list) {
		Xml x = new Xml().open("LookupList");
		for (Rec r : shop.first(list).kids) {
			x.open("LookupDto").el("Value", r.get("id")).el("Text", r.get("name")).close("LookupDto");
		}
		return x.close("LookupList").toString();
	}

	private String suburbs(Req q) {
		String typed = q.get("CompCode").trim().toLowerCase();
		String code = q.get("PostCode").trim();
		Xml x = new Xml().open("LookupList");
		for (Rec s : shop.first("suburbs").kids) {
			boolean match = !typed.isEmpty() && (s.get("name").toLowerCase().startsWith(typed) || s.get("city").toLowerCase().startsWith(typed));
			if (match || (!code.isEmpty() && s.get("postcode").startsWith(code))) {
				x.open("AddressSuburbLookupDto").el("Suburb", s.get("name")).el("City", s.get("city")).el("Province", s.get("province"))
						.el("Postcode", s.get("postcode")).el("PostcodeType", s.get("type")).close("AddressSuburbLookupDto");
			}
		}
		return x.close("LookupList").toString();
	}

	private String postnet(Req q) {
		String code = q.get("PostCode").trim();
		String town = q.get("Town").trim();
		List<Rec> found = new ArrayList<Rec>();
		for (Rec s : shop.first("postnet").kids) {
			if ((!code.isEmpty() && s.get("postcode").equals(code)) || (!town.isEmpty() && s.get("town").equalsIgnoreCase(town))) {
				found.add(s);
			}
		}
		if (found.isEmpty() && code.length() >= 2) {
			for (Rec s : shop.first("postnet").kids) {
				if (s.get("postcode").startsWith(code.substring(0, 2))) {
					found.add(s);
				}
			}
		}
		Xml x = new Xml().open("ClosestPostnetStores");
		for (Rec s : found) {
			x.open("PostnetClosestStore").el("Address1", s.get("address1")).el("Address2", s.get("address2")).el("PostalCode", s.get("postcode"))
					.el("Town", s.get("town")).close("PostnetClosestStore");
		}
		return x.close("ClosestPostnetStores").toString();
	}

	/** The shipping options for a country id: its own, or the "*" ones for any other listed country. */
	private List<Rec> shipping(String country) {
		List<Rec> own = new ArrayList<Rec>();
		List<Rec> other = new ArrayList<Rec>();
		for (Rec s : shop.first("shipping").kids) {
			if (s.get("country").equals(country)) {
				own.add(s);
			} else if (s.get("country").equals("*")) {
				other.add(s);
			}
		}
		if (!own.isEmpty()) {
			return own;
		}
		return countryName(country) == null ? own : other;
	}

	private String shippingCost(Req q) {
		String country = q.get("CountryCode").trim();
		Xml x = new Xml().open("ShippingCost");
		for (Rec s : shipping(country.isEmpty() ? "29" : country)) {
			x.open("ShippingCost").el("ShippingTypeId", s.get("id")).el("ShippingType", s.get("name")).el("Address", s.get("address"))
					.el("ShippingCost", money(s.get("cost"))).el("Duration", s.get("duration")).close("ShippingCost");
		}
		return x.close("ShippingCost").toString();
	}

	private String countryName(String id) {
		for (Rec r : shop.first("countries").kids) {
			if (r.get("id").equals(id)) {
				return r.get("name");
			}
		}
		return null;
	}

	private String countryId(String name) {
		for (Rec r : shop.first("countries").kids) {
			if (r.get("name").equalsIgnoreCase(name.trim())) {
				return r.get("id");
			}
		}
		return null;
	}

	// ------------------------------------------------------------------------------------------------ catalogue

	private String image(Rec p, boolean big) {
		return root + "/images/" + p.get("id") + (big ? ".png" : "-tiny.png");
	}

	/** The product fields the lists share; role and format are the element names that list uses. */
	private void product(Xml x, Rec p, String role, String format) {
		Rec description = p.first("description");
		String type = p.get("type");
		x.el("ProductId", p.get("id")).el("ProductTypeId", type).el("ProductType", TYPES[Integer.parseInt(type) - 1]).el("Title", p.get("title"))
				.el(role, p.get("authors")).el("RoleValueIds", p.get("authorIds")).el(format, p.get("format")).el("Isbn", p.get("isbn"))
				.el("HermesProductCode", p.get("code")).el("SellingPrice", money(p.get("selling"))).el("MemberPrice", money(p.get("member")))
				.el("CategoryId", categoryOfSub.get(p.get("sub"))).el("SubCategoryId", p.get("sub")).el("ThumbTinyName", image(p, false))
				.el("ThumbBigName", image(p, true)).el("StockIndicator", p.get("stock")).el("NewIndicator", "1".equals(p.get("new")) ? 1 : 0)
				.el("LongDescription", description == null ? "" : description.text);
	}

	/** Fragment E: also-available products (the same work), attributes and similar products. */
	private void extras(Xml x, Rec p) {
		x.open("AlsoAvailableProducts");
		for (Rec o : products.values()) {
			if (o != p && !p.get("work").isEmpty() && p.get("work").equals(o.get("work"))) {
				x.open("AlsoAvailableProduct").el("Display", o.get("format")).el("ProductId", o.get("id")).close("AlsoAvailableProduct");
			}
		}
		x.close("AlsoAvailableProducts").open("Attributes");
		for (Rec a : p.all("attr")) {
			x.open("ProductAttribute").el("Description", a.get("name")).el("AttributeValue", a.get("value")).close("ProductAttribute");
		}
		x.close("Attributes").open("SimilarProducts");
		for (String id : ids(p.get("similar"))) {
			Rec o = products.get(id);
			x.open("SimilarProduct").el("ProductId", id).el("Title", o.get("title")).el("ThumbTinyName", image(o, false))
					.el("MemberPrice", money(o.get("member"))).el("SellingPrice", money(o.get("selling"))).close("SimilarProduct");
		}
		x.close("SimilarProducts");
	}

	private String specials() {
		Xml x = new Xml().open("Specials");
		for (Rec s : shop.first("specials").kids) {
			x.open("Special").el("SpecialText", s.get("text")).el("Price", money(s.get("price"))).open("SpecialItems");
			for (String id : ids(s.get("products"))) {
				Rec p = products.get(id);
				x.open("SpecialItem").el("ProductId", id).el("ThumbTinyName", image(p, false)).el("ThumbBigName", image(p, true))
						.el("Title", p.get("title")).el("ProductTypeId", p.get("type")).el("MemberPrice", money(p.get("member")))
						.el("SellingPrice", money(p.get("selling"))).el("RoleValue", p.get("authors")).el("RoleValueIds", p.get("authorIds"))
						.close("SpecialItem");
			}
			x.close("SpecialItems").close("Special");
		}
		return x.close("Specials").toString();
	}

	private String featured() {
		Xml x = new Xml().open("ProductList");
		for (String id : ids(shop.first("featured").get("products"))) {
			x.open("FeaturedProduct");
			product(x, products.get(id), "RoleValue", "Format");
			x.close("FeaturedProduct");
		}
		return x.close("ProductList").toString();
	}

	private String leaders() {
		Xml x = new Xml().open("ProductList");
		for (Rec l : shop.first("leaders").kids) {
			Rec p = products.get(l.get("product"));
			x.open("LeaderProduct");
			product(x, p, "RoleValue", "FormatType");
			extras(x, p);
			tracks(x, p);
			x.el("LeaderProduct", l.get("caption")).close("LeaderProduct");
		}
		return x.close("ProductList").toString();
	}

	private String menu() {
		Xml x = new Xml().open("NavigationList");
		for (Rec nav : shop.first("menu").all("nav")) {
			x.open("MainNav").el("NavigationMenuId", nav.get("id")).el("Description", nav.get("name")).open("Categories");
			for (Rec cat : nav.all("category")) {
				x.open("ProductCategory").el("CategoryId", cat.get("id")).el("Description", cat.get("name")).open("SubCategories");
				for (Rec sub : cat.all("sub")) {
					x.open("ProductSubCategory").el("SubCategoryId", sub.get("id")).el("Description", sub.get("name")).close("ProductSubCategory");
				}
				x.close("SubCategories").close("ProductCategory");
			}
			x.close("Categories").close("MainNav");
		}
		return x.close("NavigationList").toString();
	}

	private static List<Rec> sorted(List<Rec> list, String orderBy) {
		Comparator<Rec> byTitle = Comparator.comparing((Rec p) -> p.get("title").toLowerCase()).thenComparing(p -> p.get("id"));
		Comparator<Rec> order;
		switch (orderBy.trim()) {
		case "Popularity":
			order = Comparator.comparingInt((Rec p) -> Integer.parseInt(p.get("rank")));
			break;
		case "PriceAsc":
			order = Comparator.comparing((Rec p) -> new BigDecimal(p.get("selling"))).thenComparing(byTitle);
			break;
		case "AuthorAsc":
			order = Comparator.comparing((Rec p) -> p.get("authors").toLowerCase()).thenComparing(byTitle);
			break;
		default:
			order = byTitle;
		}
		List<Rec> result = new ArrayList<Rec>(list);
		result.sort(order);
		return result;
	}

	/** Fragment D plus one page of items (PageSize 20 unless sent otherwise, 0-based PageIndex). */
	private static void page(Xml x, List<Rec> all, Req q, String listTag, Consumer<Rec> item) {
		int size = number(q.get("PageSize"), 20);
		if (size < 1) {
			size = 20;
		}
		int index = Math.max(0, number(q.get("PageIndex"), 0));
		int pages = (all.size() + size - 1) / size;
		x.el("TotalCount", all.size()).el("TotalPages", pages).el("PageIndex", index).el("PageSize", size).el("HasNextPage", index + 1 < pages ? 1 : 0)
				.el("HasPreviousPage", index > 0 ? 1 : 0).open(listTag);
		for (int i = index * size; i < Math.min(all.size(), (index + 1) * size); i++) {
			item.accept(all.get(i));
		}
		x.close(listTag);
	}

	private String bySubcategory(Req q) {
		List<Rec> found = new ArrayList<Rec>();
		for (Rec p : products.values()) {
			if (p.get("sub").equals(q.get("SubCategoryId").trim())) {
				found.add(p);
			}
		}
		Xml x = new Xml();
		page(x, sorted(found, q.get("OrderBy")), q, "ProductsBySubCategoryList", p -> {
			x.open("ProductsBySubCategory");
			product(x, p, "ProductRoleValue", "Format");
			x.close("ProductsBySubCategory");
		});
		return x.toString();
	}

	private String search(Req q, boolean byField) {
		String criteria = q.get("SearchProductInput", "Criteria").trim();
		boolean byAuthor = byField && "AuthorId".equals(q.get("SearchProductInput", "SearchField").trim());
		List<String> terms = criteria.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(criteria.toLowerCase().split("\\s+"));
		List<Rec> found = new ArrayList<Rec>();
		for (Rec p : products.values()) {
			boolean match;
			if (byAuthor) {
				match = ids(p.get("authorIds")).contains(criteria);
			} else {
				String text = (p.get("title") + " " + p.get("authors") + " " + p.get("isbn")).toLowerCase();
				match = !terms.isEmpty();
				for (String t : terms) {
					match &= text.contains(t);
				}
			}
			if (match) {
				found.add(p);
			}
		}
		Xml x = new Xml();
		page(x, sorted(found, q.get("OrderBy")), q, "ProductList", p -> {
			x.open("ProductSearch");
			product(x, p, "Author", "Format");
			x.close("ProductSearch");
		});
		return x.toString();
	}

	private String productById(Req q) {
		Rec p = products.get(q.get("ProductId").trim());
		Xml x = new Xml();
		if (p == null) {
			return x.toString();
		}
		x.open("Product");
		product(x, p, "RoleValue", "Format");
		extras(x, p);
		tracks(x, p);
		return x.close("Product").toString();
	}

	private void tracks(Xml x, Rec p) {
		x.open("ProductTracks");
		for (Rec t : p.all("track")) {
			x.open("ProductTrack").el("CdNumber", t.get("cd")).el("TrackName", t.get("name")).el("TrackNumber", t.get("number")).close("ProductTrack");
		}
		x.close("ProductTracks");
	}

	private Rec recruiter(String tag, String productId) {
		for (Rec r : shop.first("recruiter").all(tag)) {
			if (r.get("product").equals(productId)) {
				return r;
			}
		}
		return null;
	}

	private String recruiterGifts() {
		Xml x = new Xml().open("RecruiterGifts");
		for (Rec g : shop.first("recruiter").all("gift")) {
			Rec p = products.get(g.get("product"));
			x.open("RecruiterGift").el("IsSelected", "true".equals(g.get("selected")) ? "true" : "false").el("ProductId", p.get("id"))
					.el("ProductTypeId", p.get("type")).el("RecruiterGiftValue", money(g.get("value"))).el("ThumbBigName", image(p, true))
					.el("Title", p.get("title")).close("RecruiterGift");
		}
		return x.close("RecruiterGifts").toString();
	}

	private String recruiterProducts() {
		Xml x = new Xml().open("RecruiterProducts");
		for (Rec r : shop.first("recruiter").all("product")) {
			Rec p = products.get(r.get("product"));
			x.open("RecruiterProduct");
			product(x, p, "RoleValue", "Format");
			x.el("FreeProduct", 0).el("NonMemberPrice", money(p.get("selling"))).el("WelcomePrice", money(r.get("welcome"))).close("RecruiterProduct");
		}
		return x.close("RecruiterProducts").toString();
	}

	// ------------------------------------------------------------------------------------------------ basket & wishlist

	private static boolean isSession(String guid) {
		return !guid.trim().isEmpty() && !EMPTY_SESSION.equals(guid.trim());
	}

	/** The row owners a request speaks for: the customer ("c:guid") and/or the session ("s:guid"). */
	private List<String> owners(String customerGuid, String sessionGuid) {
		List<String> owners = new ArrayList<String>();
		Rec c = customer(customerGuid);
		if (c != null) {
			owners.add("c:" + c.get("guid"));
		}
		if (isSession(sessionGuid)) {
			owners.add("s:" + sessionGuid.trim());
		}
		return owners;
	}

	private static List<Rec> rows(List<Rec> table, String owner) {
		List<Rec> found = new ArrayList<Rec>();
		for (Rec r : table) {
			if (r.get("owner").equals(owner)) {
				found.add(r);
			}
		}
		return found;
	}

	private static Rec row(List<Rec> table, String owner, String productId) {
		for (Rec r : rows(table, owner)) {
			if (r.get("product").equals(productId)) {
				return r;
			}
		}
		return null;
	}

	private String cart(Req q) {
		List<Rec> items = new ArrayList<Rec>();
		List<Rec> wishes = new ArrayList<Rec>();
		for (String owner : owners(q.get("CustomerGuid"), q.get("SessionGuid"))) {
			items.addAll(rows(basket, owner));
			wishes.addAll(rows(wishlist, owner));
		}
		BigDecimal member = ZERO;
		BigDecimal selling = ZERO;
		for (Rec r : items) {
			Rec p = products.get(r.get("product"));
			BigDecimal qty = new BigDecimal(r.get("qty"));
			member = member.add(new BigDecimal(p.get("member")).multiply(qty));
			selling = selling.add(new BigDecimal(p.get("selling")).multiply(qty));
		}
		Xml x = new Xml().open("Cart").el("MemberBasketSaving", money(selling.subtract(member))).el("MemberBasketTotal", money(member))
				.el("SellingBasketTotal", money(selling)).open("BasketList");
		for (Rec r : items) {
			x.open("CartBasketItem").el("BasketId", r.get("id")).el("Quantity", r.get("qty"));
			product(x, products.get(r.get("product")), "RoleValue", "Format");
			x.el("FreeProduct", 0).el("NonMemberPrice", money(products.get(r.get("product")).get("selling"))).close("CartBasketItem");
		}
		x.close("BasketList").open("WishList");
		for (Rec r : wishes) {
			x.open("CartWishListItem").el("WishListId", r.get("id"));
			product(x, products.get(r.get("product")), "RoleValue", "Format");
			x.el("FreeProduct", 0).el("NonMemberPrice", money(products.get(r.get("product")).get("selling"))).close("CartWishListItem");
		}
		return x.close("WishList").close("Cart").toString();
	}

	/** addToBasket / addToWishList: a row for the customer, else the session (created when none was sent). */
	private String addRow(Req q, List<Rec> table, String prefix, String idTag) {
		String productId = q.get(prefix, "ProductId").trim();
		if (!products.containsKey(productId)) {
			return fail("This product could not be found.");
		}
		int qty = table == basket ? number(q.get(prefix, "Quantity"), 1) : 1;
		if (qty < 1) {
			return fail("Please choose a quantity of at least 1.");
		}
		String customerGuid = q.get(prefix, "CustomerGuid").trim();
		String session = EMPTY_SESSION;
		String owner;
		if (!customerGuid.isEmpty()) {
			Rec c = customer(customerGuid);
			if (c == null) {
				return notLoggedIn();
			}
			owner = "c:" + c.get("guid");
		} else {
			session = q.get(prefix, "SessionGuid").trim();
			if (!isSession(session)) {
				session = UUID.randomUUID().toString();
			}
			owner = "s:" + session;
		}
		Rec r = row(table, owner, productId);
		if (r == null) {
			r = new Rec("row").put("id", next()).put("owner", owner).put("product", productId).put("qty", qty);
			table.add(r);
		} else if (table == basket) {
			r.put("qty", Integer.parseInt(r.get("qty")) + qty);
		}
		return new Xml().el("Acknowledge", "Success").el(idTag, r.get("id")).el("SessionGuid", session).toString();
	}

	/** The rows with the ids sent under listKey that belong to the request's customer or session. */
	private List<Rec> requestedRows(Req q, List<Rec> table, String listKey) {
		List<String> owners = owners(q.get("CustomerGuid"), q.get("SessionGuid"));
		List<Rec> found = new ArrayList<Rec>();
		for (String id : q.list(listKey)) {
			for (Rec r : table) {
				if (r.get("id").equals(id.trim()) && owners.contains(r.get("owner"))) {
					found.add(r);
				}
			}
		}
		return found;
	}

	private String deleteRows(Req q, List<Rec> table, String listKey) {
		List<Rec> found = requestedRows(q, table, listKey);
		if (found.isEmpty() || found.size() < q.list(listKey).size()) {
			return fail("This item is no longer in your list.");
		}
		table.removeAll(found);
		return success();
	}

	private String updateBasket(Req q) {
		String id = q.get("BasketItemList", "UpdateBasketItemDto", "BasketId").trim();
		int qty = number(q.get("BasketItemList", "UpdateBasketItemDto", "Quantity"), -1);
		List<String> owners = owners(q.get("CustomerGuid"), q.get("SessionGuid"));
		for (Rec r : basket) {
			if (r.get("id").equals(id) && owners.contains(r.get("owner"))) {
				if (qty < 0) {
					return fail("Please enter a valid quantity.");
				}
				if (qty == 0) {
					basket.remove(r);
				} else {
					r.put("qty", qty);
				}
				return success();
			}
		}
		return fail("This item is no longer in your basket.");
	}

	/** moveBasketItemsToWishList / moveWishListItemsToBasket: the product moves to the other list of the same owner. */
	private String moveRows(Req q, List<Rec> from, List<Rec> to, String listKey) {
		List<Rec> found = requestedRows(q, from, listKey);
		if (found.isEmpty()) {
			return fail("These items are no longer in your list.");
		}
		for (Rec r : found) {
			from.remove(r);
			if (row(to, r.get("owner"), r.get("product")) == null) {
				to.add(new Rec("row").put("id", next()).put("owner", r.get("owner")).put("product", r.get("product")).put("qty", 1));
			}
		}
		return success();
	}

	// ------------------------------------------------------------------------------------------------ account

	private String completedOrders(Req q) {
		Rec c = customer(q.get("CustomerGuid"));
		Xml x = new Xml().open("Orders");
		for (Rec o : c == null ? Collections.<Rec>emptyList() : c.all("order")) {
			x.open("AccountOrder").el("InventorySequenceNo", o.get("seq")).el("TransactionDate", o.get("date"))
					.el("InventoryDescription", o.get("description")).el("Amount", money(o.get("amount"))).el("OrderStatus", o.get("status"))
					.el("DispatchMethod", o.get("dispatch")).el("PostageAmount", money(o.get("postage"))).el("TrackTrace", o.get("track"))
					.close("AccountOrder");
		}
		return x.close("Orders").toString();
	}

	private String orderDetail(Req q) {
		Rec c = customer(q.get("CustomerGuid"));
		String seqNo = q.get("InventorySeqNo").trim();
		String date = q.get("TransactionDate").trim();
		Xml x = new Xml().el("InventorySequenceNo", seqNo).el("TransactionDate", date).open("OrderDetails");
		for (Rec o : c == null ? Collections.<Rec>emptyList() : c.all("order")) {
			if (o.get("seq").equals(seqNo) && (date.isEmpty() || o.get("date").equals(date))) {
				for (Rec line : o.all("line")) {
					x.open("AccountOrderDetail").el("ItemDescription", line.get("description")).el("Amount", money(line.get("amount")))
							.close("AccountOrderDetail");
				}
			}
		}
		return x.close("OrderDetails").toString();
	}

	private String pendingOrders(Req q) {
		Rec c = customer(q.get("CustomerGuid"));
		Xml x = new Xml().open("PendingOrders");
		for (Rec o : c == null ? Collections.<Rec>emptyList() : c.all("pending")) {
			x.open("AccountPendingOrder").el("Amount", money(o.get("amount"))).el("DatePlaced", o.get("date")).el("ItemDescription", o.get("description"))
					.el("ItemQuantity", o.get("quantity")).el("PendingStatus", o.get("status")).close("AccountPendingOrder");
		}
		return x.close("PendingOrders").toString();
	}

	private String transactions(Req q) {
		Rec c = customer(q.get("CustomerGuid"));
		Xml x = new Xml().open("Transactions");
		for (Rec t : c == null ? Collections.<Rec>emptyList() : c.all("transaction")) {
			x.open("AccountTransaction").el("TransactionDate", t.get("date")).el("Description", t.get("description")).el("Amount", t.get("amount"))
					.el("Balance", t.get("balance")).close("AccountTransaction");
		}
		return x.close("Transactions").toString();
	}

	private String accountInfo(Req q) {
		Rec c = customer(q.get("CustomerGuid"));
		if (c == null) {
			return notLoggedIn();
		}
		Rec acc = account(c);
		return new Xml().open("AccountInfo").el("MemberName", c.get("firstName") + " " + c.get("surname")).el("MemberNumber", c.get("memberNumber"))
				.el("AmountDue", money(acc.get("amountDue"))).el("PaymentNowDue", money(acc.get("paymentNowDue")))
				.el("OverDueDays", acc.get("overDueDays")).close("AccountInfo").toString();
	}

	private String library(Req q) {
		Rec c = customer(q.get("CustomerGuid"));
		Xml x = new Xml();
		page(x, c == null ? Collections.<Rec>emptyList() : c.all("library"), q, "LibraryItems", item -> {
			Rec p = products.get(item.get("product"));
			x.open("LibraryItem").el("ProductId", p.get("id")).el("Title", p.get("title")).el("ProductTypeId", p.get("type"))
					.el("Format", p.get("format")).el("RoleValue", p.get("authors")).el("ThumbTinyName", image(p, false))
					.el("OrderDate", item.get("date")).el("PurchasePrice", money(item.get("price")))
					.el("DownloadUrl", "9".equals(p.get("type")) ? root + "/downloads/" + p.get("id") + ".epub" : "").close("LibraryItem");
		});
		return x.toString();
	}

	// ------------------------------------------------------------------------------------------------ orders & payments

	/** The order fields a request carries under prefix (data[Order] or data[Paramerters][CustomerOrder]). */
	private static Map<String, String> orderFields(Req q, String prefix) {
		Map<String, String> o = new LinkedHashMap<String, String>();
		String a = prefix + "[CustomerOrderAddress]";
		o.put("DispatchTypeId", q.raw(a + "[DispatchTypeId]").trim());
		o.put("AddressLine1", q.raw(a + "[AddressLine1]"));
		o.put("AddressLine2", q.raw(a + "[AddressLine2]"));
		o.put("City", q.raw(a + "[City]"));
		o.put("Country", q.raw(a + "[Country]"));
		o.put("PostalCode", q.raw(a + "[PostalCode]"));
		o.put("CellNumber", q.raw(prefix + "[CustomerOrderCellNumbers][AddCustomerOrderCellNumber][CellNumber]"));
		o.put("GiftOrder", q.raw(prefix + "[GiftOrder]").trim());
		o.put("GiftTitleId", q.raw(prefix + "[GiftTitleId]"));
		o.put("GiftMessage", q.raw(prefix + "[GiftMessage]"));
		o.put("GiftRecipient", q.raw(prefix + "[GiftRecipient]"));
		o.put("PaymentType", q.raw(prefix + "[PaymentType]").trim());
		return o;
	}

	/** Prices the customer's basket into the order (member prices for members) plus shipping; an error text, or null. */
	private String priceOrder(Rec c, Map<String, String> o) {
		List<Rec> items = rows(basket, "c:" + c.get("guid"));
		if (items.isEmpty()) {
			return "Your basket is empty.";
		}
		boolean member = "1".equals(c.get("member"));
		BigDecimal goods = ZERO;
		boolean physical = false;
		List<String> lines = new ArrayList<String>();
		for (Rec r : items) {
			Rec p = products.get(r.get("product"));
			BigDecimal price = new BigDecimal(p.get(member ? "member" : "selling"));
			goods = goods.add(price.multiply(new BigDecimal(r.get("qty"))));
			physical |= !"9".equals(p.get("type"));
			lines.add(p.get("id") + ":" + r.get("qty") + ":" + money(price));
		}
		BigDecimal shipping = ZERO;
		String dispatch = o.get("DispatchTypeId");
		if (!dispatch.isEmpty() || !o.get("AddressLine1").trim().isEmpty()) {
			String country = o.get("Country").trim().isEmpty() ? "29" : countryId(o.get("Country"));
			if (country == null) {
				return "Unknown country: " + o.get("Country");
			}
			Rec method = null;
			for (Rec s : shipping(country)) {
				if (s.get("id").equals(dispatch)) {
					method = s;
				}
			}
			if (method == null) {
				return "This delivery method is not available for " + countryName(country) + ".";
			}
			if ("1".equals(o.get("GiftOrder")) && !Arrays.asList("1", "2", "3").contains(dispatch)) {
				return "Gifts go by Post Office, Speed Services or door to door only.";
			}
			shipping = new BigDecimal(method.get("cost"));
			o.put("CountryId", country);
			o.put("DispatchMethod", method.get("name"));
		} else if (physical) {
			return "Please choose a delivery address.";
		}
		o.put("Items", String.join(",", lines));
		o.put("Goods", money(goods));
		o.put("Shipping", money(shipping));
		o.put("Amount", money(goods.add(shipping)));
		return null;
	}

	/** Stores a priced order: pending rows for its lines, last used address, empty basket. */
	private Map<String, String> placeOrder(Rec c, Map<String, String> o, String status) {
		String id = next();
		o.put("OrderId", id);
		o.put("CustomerGuid", c.get("guid"));
		o.put("DatePlaced", now());
		o.put("Status", status);
		orders.add(o);
		List<String> lines = ids(o.get("Items"));
		Collections.reverse(lines);
		for (String line : lines) {
			String[] f = line.split(":");
			BigDecimal total = new BigDecimal(f[2]).multiply(new BigDecimal(f[1]));
			c.addFirst(new Rec("pending").put("order", id).put("date", o.get("DatePlaced")).put("description", products.get(f[0]).get("title"))
					.put("quantity", f[1]).put("amount", money(total)).put("status", "AwaitingPayment".equals(status) ? "Awaiting payment" : "Processing"));
		}
		if (!o.get("AddressLine1").trim().isEmpty()) {
			c.kids.removeAll(c.all("lastUsed"));
			Rec last = c.add(new Rec("lastUsed").put("id", "0").put("type", "Delivery").put("typeId", "2").put("active", "1")
					.put("line1", o.get("AddressLine1")).put("line2", o.get("AddressLine2")).put("city", o.get("City"))
					.put("postcode", o.get("PostalCode")).put("country", o.get("CountryId")).put("deliveryDefault", "0").put("postalDefault", "0"));
			for (Rec a : c.all("address")) {
				if (a.get("line1").equals(last.get("line1")) && a.get("postcode").equals(last.get("postcode"))) {
					last.put("id", a.get("id"));
				}
			}
		}
		basket.removeAll(rows(basket, "c:" + c.get("guid")));
		return o;
	}

	private void addToLibrary(Rec c, Map<String, String> o) {
		List<String> lines = ids(o.get("Items"));
		Collections.reverse(lines);
		for (String line : lines) {
			String[] f = line.split(":");
			c.addFirst(new Rec("library").put("product", f[0]).put("date", now()).put("price", f[2]));
		}
	}

	private Map<String, String> order(String orderId) {
		for (Map<String, String> o : orders) {
			if (o.get("OrderId").equals(orderId)) {
				return o;
			}
		}
		return null;
	}

	private String addOrder(Req q) {
		Rec c = customer(q.get("CustomerGuid"));
		if (c == null) {
			return notLoggedIn();
		}
		Map<String, String> o = orderFields(q, "data[Order]");
		if (!"Account".equals(o.get("PaymentType"))) {
			return fail("Orders on account need the payment type Account.");
		}
		if (!"1".equals(c.get("member"))) {
			return fail("Only club members can pay on account.");
		}
		String error = priceOrder(c, o);
		if (error != null) {
			return fail(error);
		}
		placeOrder(c, o, "OnAccount");
		BigDecimal amount = new BigDecimal(o.get("Amount"));
		Rec acc = account(c);
		BigDecimal due = new BigDecimal(acc.get("amountDue")).add(amount);
		acc.put("amountDue", money(due)).put("paymentNowDue", money(new BigDecimal(acc.get("paymentNowDue")).add(amount)));
		c.add(new Rec("transaction").put("date", o.get("DatePlaced")).put("description", "Order " + o.get("OrderId"))
				.put("amount", money(amount)).put("balance", money(due)));
		addToLibrary(c, o);
		return new Xml().el("Acknowledge", "Success").el("OrderId", o.get("OrderId")).toString();
	}

	private static String setTransactionError(String message) {
		return new Xml().open("ResponseResult").el("HasErrors", 1).open("ValidationList").open("ValidationInfo").el("Message", message)
				.close("ValidationInfo").close("ValidationList").close("ResponseResult").toString();
	}

	private String doSetTransaction(Req q) {
		Rec c = customer(q.get("CustomerGuid"));
		if (c == null) {
			return setTransactionError("Please log in again.");
		}
		String type = q.get("TransactionType").trim();
		Rec pay = new Rec("payment").put("ref", "PU" + next()).put("type", type).put("customer", c.get("guid")).put("paid", "0");
		if ("AccountPayment".equals(type)) {
			BigDecimal amount;
			try {
				amount = new BigDecimal(q.get("Paramerters", "Amount").trim());
			} catch (NumberFormatException e) {
				amount = ZERO;
			}
			if (amount.signum() <= 0) {
				return setTransactionError("Please enter an amount to pay.");
			}
			pay.put("amount", money(amount)).put("merchant", "AP" + next());
		} else if ("CustomerOrder".equals(type)) {
			Map<String, String> o = orderFields(q, "data[Paramerters][CustomerOrder]");
			String error = priceOrder(c, o);
			if (error != null) {
				return setTransactionError(error);
			}
			o.put("PaymentType", "CreditCard");
			o.put("PayUReference", pay.get("ref"));
			placeOrder(c, o, "AwaitingPayment");
			pay.put("amount", o.get("Amount")).put("merchant", o.get("OrderId"));
		} else {
			return setTransactionError("Unknown transaction type.");
		}
		payments.put(pay.get("ref"), pay);
		return new Xml().open("ResponseResult").el("HasErrors", 0).close("ResponseResult").el("PayURedirectUrl", root + "/pay?ref=" + pay.get("ref"))
				.open("SetTransactionResponseContent").el("MerchantReferenceField", pay.get("merchant"))
				.el("PayUReferenceField", pay.get("ref")).el("SuccessfulField", 1).close("SetTransactionResponseContent").toString();
	}

	private String doGetTransaction(Req q) {
		Rec pay = payments.get(q.get("PayUReference").trim());
		Rec c = customer(q.get("CustomerGuid"));
		if (pay != null && c != null && !pay.get("customer").equals(c.get("guid"))) {
			pay = null;
		}
		boolean paid = pay != null && "1".equals(pay.get("paid"));
		return new Xml().open("GetTransactionResponseContent").el("SuccessfulField", paid ? 1 : 0)
				.el("DisplayMessageField", pay == null ? "Unknown payment reference" : paid ? "Approved" : "Awaiting payment")
				.el("MerchantReferenceField", pay == null ? "" : pay.get("merchant")).el("PayUReferenceField", pay == null ? "" : pay.get("ref"))
				.close("GetTransactionResponseContent").toString();
	}

	// ------------------------------------------------------------------------------------------------ messages

	private String unreadCount(Req q) {
		Rec c = customer(q.get("customerGuid"));
		int count = 0;
		for (Rec m : c == null ? Collections.<Rec>emptyList() : c.all("received")) {
			if (m.get("read").isEmpty()) {
				count++;
			}
		}
		return new Xml().el("NumberOfUnreadMessages", count).toString();
	}

	private String messages(Req q, String tag, String listTag, String itemTag) {
		Rec c = customer(q.get("customerGuid"));
		Xml x = new Xml().open(listTag);
		for (Rec m : c == null ? Collections.<Rec>emptyList() : c.all(tag)) {
			x.open(itemTag).el("MessageId", m.get("id")).el("Subject", m.get("subject")).el("Message", m.text).el("DateCreated", m.get("date"))
					.el("DateRead", m.get("read")).close(itemTag);
		}
		return x.close(listTag).toString();
	}

	private String markMessageAsRead(Req q) {
		String id = q.get("messageId").trim();
		for (Rec c : customers) {
			List<Rec> all = c.all("received");
			all.addAll(c.all("sent"));
			for (Rec m : all) {
				if (m.get("id").equals(id)) {
					if (m.get("read").isEmpty()) {
						m.put("read", now());
					}
					return new Xml().el("Success", 1).toString();
				}
			}
		}
		return new Xml().el("Success", 0).toString();
	}

	private String sendMessage(Req q) {
		Rec c = customer(q.get("customerGuid"));
		String subject = q.get("subject").trim();
		String message = q.get("message").trim();
		if (c == null || subject.isEmpty() || message.isEmpty()) {
			return new Xml().el("Success", 0).toString();
		}
		// read from the start: the app would call markMessageAsRead for an unread sent message
		Rec m = new Rec("sent").put("id", next()).put("date", now()).put("read", now()).put("subject", subject);
		m.text = message;
		c.addFirst(m);
		return new Xml().el("Success", 1).toString();
	}

	// ------------------------------------------------------------------------------------------------ customers

	private Rec customer(String guid) {
		guid = guid.trim();
		if (guid.isEmpty()) {
			return null;
		}
		for (Rec c : customers) {
			if (guid.equalsIgnoreCase(c.get("guid"))) {
				return c;
			}
		}
		return null;
	}

	/** The customer with this online login email. */
	private Rec customerByEmail(String email) {
		if (email.isEmpty()) {
			return null;
		}
		for (Rec c : customers) {
			if (email.equalsIgnoreCase(c.get("email"))) {
				return c;
			}
		}
		return null;
	}

	private Rec member(String memberNumber) {
		memberNumber = memberNumber.trim();
		for (Rec c : customers) {
			if (!memberNumber.isEmpty() && "1".equals(c.get("member")) && memberNumber.equalsIgnoreCase(c.get("memberNumber"))) {
				return c;
			}
		}
		return null;
	}

	private Rec contact(Rec c) {
		Rec contact = c.first("contact");
		return contact != null ? contact : c.add(new Rec("contact").put("id", next()));
	}

	private Rec account(Rec c) {
		Rec acc = c.first("account");
		return acc != null ? acc : c.add(new Rec("account").put("amountDue", "0.00").put("paymentNowDue", "0.00").put("overDueDays", "0"));
	}

	private static Rec defaultAddress(Rec c, String flag) {
		for (Rec a : c.all("address")) {
			if ("1".equals(a.get(flag)) && "1".equals(a.get("active"))) {
				return a;
			}
		}
		return null;
	}

	/** Makes a the customer's only address with this default flag. */
	private static void setDefault(Rec c, Rec a, String flag) {
		for (Rec other : c.all("address")) {
			other.put(flag, other == a ? "1" : "0");
		}
	}

	// ------------------------------------------------------------------------------------------------ helpers

	private String next() {
		return Long.toString(++seq);
	}

	private static boolean flag(String value) {
		return "1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim());
	}

	private static int number(String value, int fallback) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String money(String value) {
		return money(value == null || value.trim().isEmpty() ? ZERO : new BigDecimal(value.trim()));
	}

	private static String money(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	private static List<String> ids(String csv) {
		List<String> ids = new ArrayList<String>();
		for (String id : csv.split(",")) {
			if (!id.trim().isEmpty()) {
				ids.add(id.trim());
			}
		}
		return ids;
	}

	private static byte[] placeholderPng() throws IOException {
		BufferedImage image = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xB0, 0xB0, 0xB0));
		g.fillRect(0, 0, 120, 180);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Rec load(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return rec(factory.newDocumentBuilder().parse(file).getDocumentElement());
	}

	private static Rec rec(Element e) {
		Rec r = new Rec(e.getTagName());
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			r.a.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				r.kids.add(rec((Element) n));
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(n.getNodeValue());
			}
		}
		r.text = text.toString().trim().replaceAll("\\s*\\n\\s*", " ");
		return r;
	}

	/** One record of the seed or of the live state: a tag, attributes, text and child records. */
	static class Rec {
		final String tag;
		final Map<String, String> a = new LinkedHashMap<String, String>();
		final List<Rec> kids = new ArrayList<Rec>();
		String text = "";

		Rec(String tag) {
			this.tag = tag;
		}

		String get(String key) {
			String value = a.get(key);
			return value == null ? "" : value;
		}

		Rec put(String key, Object value) {
			a.put(key, String.valueOf(value));
			return this;
		}

		List<Rec> all(String childTag) {
			List<Rec> found = new ArrayList<Rec>();
			for (Rec k : kids) {
				if (k.tag.equals(childTag)) {
					found.add(k);
				}
			}
			return found;
		}

		Rec first(String childTag) {
			List<Rec> found = all(childTag);
			return found.isEmpty() ? null : found.get(0);
		}

		Rec add(Rec child) {
			kids.add(child);
			return child;
		}

		/** Adds child before the first child of the same tag, so lists show the newest first. */
		void addFirst(Rec child) {
			int i = 0;
			while (i < kids.size() && !kids.get(i).tag.equals(child.tag)) {
				i++;
			}
			kids.add(i, child);
		}
	}

	/** A form-encoded request (ISO-8859-1, repeated keys: the last wins); keys are data[A][B]... */
	static class Req {
		final Map<String, String> p = new HashMap<String, String>();

		Req(String body, String query) {
			parse(query);
			parse(body);
		}

		private void parse(String s) {
			if (s == null) {
				return;
			}
			for (String pair : s.split("&")) {
				if (!pair.isEmpty()) {
					int i = pair.indexOf('=');
					p.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
				}
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "ISO-8859-1");
			} catch (Exception e) {
				return s;
			}
		}

		String raw(String key) {
			String value = p.get(key);
			return value == null ? "" : value;
		}

		/** get("Order", "GiftOrder") reads data[Order][GiftOrder]; a part may hold "][" itself. */
		String get(String... path) {
			return raw("data[" + String.join("][", path) + "]");
		}

		/** The list under data[key][int]: a scalar data[key][int], or data[key][int][0..n] in index order. */
		List<String> list(String key) {
			String prefix = "data[" + key + "][int]";
			List<String> values = new ArrayList<String>();
			if (p.containsKey(prefix)) {
				values.add(p.get(prefix));
			}
			TreeMap<Integer, String> indexed = new TreeMap<Integer, String>();
			for (Map.Entry<String, String> e : p.entrySet()) {
				String k = e.getKey();
				if (k.startsWith(prefix + "[") && k.endsWith("]")) {
					indexed.put(number(k.substring(prefix.length() + 1, k.length() - 1), Integer.MAX_VALUE), e.getValue());
				}
			}
			values.addAll(indexed.values());
			return values;
		}
	}

	/** A response under <response>, no namespaces; an empty value is an empty element. */
	static class Xml {
		final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");

		Xml open(String tag) {
			sb.append('<').append(tag).append('>');
			return this;
		}

		Xml close(String tag) {
			sb.append("</").append(tag).append('>');
			return this;
		}

		Xml el(String tag, Object value) {
			String v = value == null ? "" : value.toString();
			if (v.isEmpty()) {
				sb.append('<').append(tag).append("/>");
			} else {
				sb.append('<').append(tag).append('>').append(esc(v)).append("</").append(tag).append('>');
			}
			return this;
		}

		static String esc(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}

		@Override
		public String toString() {
			return sb + "</response>";
		}
	}
}
