package wrapperutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CalculateAmountTest {

	@Test
	public void fourFieldFormsComputeTheTotalInHundredths() {
		assertEquals("1250", CalculateAmount.finalAmount("12.5"));
		// ten million, as PlugNPlay passes it
		assertEquals("1000000000", CalculateAmount.finalAmount("1.0E7"));
		// amount, discount, tip, discount type: 1 is a percentage, anything else a flat amount
		assertEquals("2000", CalculateAmount.finalAmount("20,10,2,1"));
		assertEquals("1200", CalculateAmount.finalAmount("20,10,2,0"));
		assertEquals("1800", CalculateAmount.finalAmount("20,10,null,1"));
		assertEquals("1000", CalculateAmount.finalAmount("20,10,null,0"));
		assertEquals("2250", CalculateAmount.finalAmount("20,null,2.5,null"));
		assertEquals("2000", CalculateAmount.finalAmount("20,null,null,null"));
	}

	@Test
	public void unsupportedOrInvalidFormsAreRefused() {
		// no discount type with a discount: combination 1110 is not calculated, so the total is zero
		assertThrows(ArithmeticException.class, () -> CalculateAmount.finalAmount("20,10,2,null"));
		assertThrows(ArithmeticException.class, () -> CalculateAmount.finalAmount("2O,null,null,null"));
		assertThrows(NullPointerException.class, () -> CalculateAmount.finalAmount(null));
	}
}
