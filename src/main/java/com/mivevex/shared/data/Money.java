package com.mivevex.shared.data;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * An amount in the currency's smallest unit (cents for USD), as the server sends it:
 * {"amount": 1050, "currency": "USD"} is $10.50.
 */
public final class Money {
    public final long amount;
    public final Currency currency;

    public Money(long amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public Money(long amount, String currencyCode) {
        this(amount, Currency.getInstance(currencyCode));
    }

    private static int digits(Currency currency) {
        return Math.max(0, currency.getDefaultFractionDigits());
    }

    private static BigDecimal units(long amount, Currency currency) {
        return BigDecimal.valueOf(amount, digits(currency));
    }

    /** Full form in the user's locale, e.g. "$1,234.50". */
    public static String format(long amount, Currency currency) {
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        nf.setCurrency(currency);
        nf.setMinimumFractionDigits(digits(currency));
        nf.setMaximumFractionDigits(digits(currency));
        return nf.format(units(amount, currency));
    }

    /** Like format, but whole amounts drop their fraction: "$10" rather than "$10.00". */
    public static String formatShort(long amount, Currency currency) {
        if (amount % BigDecimal.TEN.pow(digits(currency)).longValue() != 0) {
            return format(amount, currency);
        }
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        nf.setCurrency(currency);
        nf.setMaximumFractionDigits(0);
        return nf.format(units(amount, currency));
    }

    /**
     * Reads a plain number of units such as "10", "10.5" or "10.50"; null when the text is no
     * number, is negative or has more decimals than the currency.
     */
    public static Money parse(String text, Currency currency) {
        if (text == null) {
            return null;
        }
        try {
            BigDecimal units = new BigDecimal(text.trim());
            if (units.signum() < 0) {
                return null;
            }
            return new Money(units.movePointRight(digits(currency)).longValueExact(), currency);
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }

    /** The amount in units without symbol or grouping, e.g. "10.50", as an edit field shows it. */
    public String toNumericString() {
        return units(amount, currency).toPlainString();
    }

    public String toShortString() {
        return formatShort(amount, currency);
    }

    public long getAmount() {
        return amount;
    }

    /** The same value in another currency, where one unit of this currency is worth rate units. */
    public Money convertToCurrency(Currency target, double rate) {
        double converted = units(amount, currency).doubleValue() * rate;
        return new Money(Math.round(converted * Math.pow(10, digits(target))), target);
    }

    @Override
    public String toString() {
        return format(amount, currency);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Money && ((Money) o).amount == amount && ((Money) o).currency.equals(currency);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(amount) * 31 + currency.hashCode();
    }
}
