/*
 * Checks that the rate for a table and currency pair is the latest one effective on the date,
 * scaled to that rate's own precision.
 */
package kd.bd.assistant.service;

import static kd.bd.assistant.example.Example.date;
import static kd.bd.assistant.example.Example.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

public class ExchangeRateServiceTest extends ServiceTestBase {
    private final ExchangeRateService service = new ExchangeRateService();

    @Test
    public void latestRateEffectiveOnTheDateAtThePrecision() {
        save("bd_exrate_tree", 20L, "exctable", 1L, "orgcur", 1L, "cur", 2L, "effectdate", date("2026-01-01"),
                "excval", new BigDecimal("7.1"), "excprecision", 4);
        save("bd_exrate_tree", 21L, "exctable", 1L, "orgcur", 1L, "cur", 2L, "effectdate", date("2026-07-01"),
                "excval", new BigDecimal("7.2"), "excprecision", 2);
        save("bd_exrate_tree", 22L, "exctable", 9L, "orgcur", 1L, "cur", 2L, "effectdate", date("2026-02-01"),
                "excval", new BigDecimal("6.9"), "excprecision", 2);

        // On 2026-03-01 the January rate at precision 4 applies, so 7.1 prints as 7.1000; table
        // 9's February rate is ignored.
        assertEquals("7.1000", service.getExchangeRate(1L, 1L, 2L, date("2026-03-01")).toString());
        assertEquals("7.20", service.getExchangeRate(1L, 1L, 2L, date("2026-07-01")).toString());
        // A null date is expected to take the latest rate; a date before any rate, or the reversed
        // currency pair, gives null rather than an inverted rate.
        assertEquals("7.20", service.getExchangeRate(1L, 1L, 2L, null).toString());
        assertNull(service.getExchangeRate(1L, 1L, 2L, date("2025-12-31")));
        assertNull(service.getExchangeRate(1L, 2L, 1L, date("2026-03-01")));
    }
}
