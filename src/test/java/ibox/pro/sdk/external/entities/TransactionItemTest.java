/*
 * Checks that TransactionItem builds its fields from a transaction JSON object. A full object maps
 * to the ID, amount, date in the default zone, card, taxes, products and input type. An object
 * with a null ID and an unknown input type yields empty strings, zero, nulls and isNotCanceled
 * false.
 */
package ibox.pro.sdk.external.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransactionItemTest {

	@Test
	public void readsTheTransactionJson() throws Exception {
		// Substate 411 and InputType 3 are the inputs behind isNotCanceled true and CHIP. The date
		// has no zone, and Calendar.getInstance reads it in the default zone, so the hour comes
		// back as 3.
		TransactionItem item = new TransactionItem(new JSONObject("{\"ID\":\"T-1\",\"Amount\":12.5,"
				+ "\"Date\":\"2020-01-02T03:04:05\",\"Substate\":411,\"InputType\":3,"
				+ "\"Card\":{\"PANMasked\":\"4111********1111\",\"PANEnding\":\"1111\"},"
				+ "\"Taxes\":[{\"ID\":7,\"Name\":\"VAT\"}],"
				+ "\"Products\":[{\"ID\":3,\"Name\":\"Coffee\",\"Count\":2}]}"));
		assertEquals("T-1", item.getID());
		assertEquals("T-1", item.getId());
		assertEquals(12.5, item.getAmount(), 0);
		Calendar date = Calendar.getInstance();
		date.setTime(item.getDate());
		assertEquals(2020, date.get(Calendar.YEAR));
		assertEquals(3, date.get(Calendar.HOUR_OF_DAY));
		assertEquals("1111", item.getCard().getPanEnding());
		assertEquals("VAT", item.getTaxes().get(0).getName());
		assertEquals(1, item.getProducts().size());
		assertTrue(item.isNotCanceled());
		assertEquals(TransactionItem.InputType.CHIP, item.getInputType());
	}

	@Test
	public void missingFieldsGiveTheDocumentedDefaults() throws Exception {
		// InputType 5 matches no constant, so getInputType gives null, and a null ID becomes an
		// empty string.
		TransactionItem item = new TransactionItem(new JSONObject("{\"ID\":null,\"InputType\":5}"));
		assertEquals("", item.getID());
		assertEquals("", item.getDescription());
		assertEquals(0, item.getAmount(), 0);
		assertNull(item.getDate());
		assertNull(item.getCard());
		assertNull(item.getTaxes());
		assertNull(item.getInputType());
		assertFalse(item.isNotCanceled());
	}
}
