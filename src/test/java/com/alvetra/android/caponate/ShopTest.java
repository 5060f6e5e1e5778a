/*
 * Drives a shop section over a SQLite collection "shop": a tap on a product's reference buys it,
 * raising its amount and subtotal; in the cart the same tap unbuys; checkout goes to the payment
 * server, which refuses it. app() builds the app description and the database, then starts the
 * app; cart() and bought() read the screen and the database. Each buy or unbuy is checked against
 * both.
 */
package com.alvetra.android.caponate;

import static org.junit.Assert.*;

import android.database.DatabaseUtils;

import com.alvetra.stubs.StandInServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShopTest extends AppTestBase {

	// start section: a shop over collection "shop": products (a tap on the reference buys), cart with the
	// cart bar (sum of the subtotals, the PayPal image; a tap on the reference unbuys), transaction_KO
	void app() throws Exception {
		// Texts for the "total" and "ko" text resources.
		pack("t0", AppDat.files("total", "Total", "ko", "Payment refused"));
		// Resources in order: font 0, collection 1, image 2, text "total" 3, text "ko" 4; image(2,
		// ...) in the bar points at resource 2.
		AppDat a = new AppDat().app("T", "1", 0, 1).shadings(2).solid(0xFFFFFFFF).solid(0xFF000000).resources(5)
				.resFont("f", "medium").resCollection("shop").resImage("cart_pay", 50).resText("total").resText("ko");
		// Labels "Products", "Cart" and "Checkout" are what choose() picks; the three commands
		// below sit under them.
		a.defaults(0, 1, 1, 1, 1, 0, 0).styles().styles().styles().styles().labels(0, 1, "Products", "Cart", "Checkout")
				.noAds().noWeb().popups(0).appBars(1).body(-1, -1, null, 3).text("total", null, -1, -1, null)
				.calc(null, null, 1, "subtotal").image(2, null, 50, 23, null).str("dravero_cart_buttons").gcm(null, null)
				.sections(0, -1, 1);
		a.section(15, true, 3).cmd(0, 13, "products").cmd(1, 22, null).cmd(2, 23, null).timer(-1, 0, null).look(-1)
				.header(-1, null).bars().images().dataView(1, null, 0, 0).views(3);
		// Views: products, cart (with the bar named by str), and transaction_KO showing only "ko".
		a.view(0, "products").noSearch().header(-1, null).bars().body(-1, -1, null, 2).text(null, "name", -1, -1, null)
				.text(null, "reference", -1, 20, "{self}");
		a.view(0, "cart").noSearch().header(-1, null).bars("dravero_cart_buttons", 1).body(-1, -1, null, 3)
				.text(null, "name", -1, -1, null).text(null, "amount", -1, -1, null).text(null, "reference", -1, 21, "{self}");
		a.view(1, "transaction_KO").noSearch().header(-1, null).bars().body(-1, -1, null, 1).text("ko", null, -1, -1, null);
		write(a.str("EUR"));
		// amount and subtotal start at 0, so no row is in the cart or in bought() until a buy.
		db("shop", "CREATE TABLE items(capoID INTEGER PRIMARY KEY, name TEXT, description TEXT, reference TEXT, price REAL,"
				+ " amount INTEGER DEFAULT 0, subtotal REAL DEFAULT 0)",
				"INSERT INTO items(name, reference, price) VALUES ('Mug', 'P1', 8.5), ('Shirt', 'P2', 15), ('Cap', 'P3', 12)").close();
		start();
	}

	// what the cart shows: the bar (label, sum), then the rows (name, amount, reference)
	List<String> cart() {
		List<String> l = texts();
		// The PayPal image's text is dropped so the list holds only the bar and the rows.
		l.remove("Pay with PayPal");
		return l;
	}

	String bought() {
		// One "reference amount subtotal" entry per bought row, joined by ", ".
		return DatabaseUtils.stringForQuery(db("shop"), "SELECT group_concat(reference || ' ' || amount || ' ' || subtotal, ', ')"
				+ " FROM items WHERE amount > 0", null);
	}

	@Test
	public void buyAndUnbuyChangeAmountsSubtotalsAndCart() throws Exception {
		app();
		tap("P1");
		// After a buy the cart is on screen: total 8.50, then Mug's row.
		assertEquals(Arrays.asList("Total", "8.50", "Mug", "1", "P1"), cart());
		choose("Products");
		tap("P2");
		choose("Products");
		tap("P2");
		// Two buys of P2 at 15 give amount 2, subtotal 30.0.
		assertEquals("P1 1 8.5, P2 2 30.0", bought());
		// a tap on the reference in the cart unbuys: Mug leaves the cart
		tap("P1");
		tap("P2");
		assertEquals("P2 1 15.0", bought());
		choose("Products");
		// Reopening the cart redraws it from the database.
		choose("Cart");
		assertEquals(Arrays.asList("Total", "15", "Shirt", "1", "P2"), cart());
	}

	@Test
	public void checkoutIsRefusedByPaymentServer() throws Exception {
		app();
		tap("P3");
		choose("Checkout");
		tap("Pay with PayPal");
		assertEquals(Arrays.asList("Payment refused"), texts());
		List<String> ops = new ArrayList<String>();
		// The list is copied before iterating, since the server may still add to it; each payment
		// call is reduced to its op name, marked P3 when the body names "P3-Cap".
		for (StandInServer.Request r : new ArrayList<StandInServer.Request>(StandInServer.requests))
			if ("payment.shopserver.example".equals(r.host)) ops.add(r.body.replaceAll("op=(\\w+).*", "$1") + (r.body.contains("P3-Cap") ? " P3" : ""));
		assertEquals(Arrays.asList("getPaypalEnvironment", "setCheckout P3"), ops.subList(ops.size() - 2, ops.size()));
	}
}
