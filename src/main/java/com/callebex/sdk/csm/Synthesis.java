package com.callebex.sdk.csm;

/**
 * The vehicle state the box sends, kept as hex. The box sends it in two frames (see BleManager):
 * part 1 is 9 bytes, part 2 the 17 ASCII characters of the VIN. Part 1, big-endian:
 * <pre>
 *  0     format, 0x01
 *  1-4   mileage, km
 *  5     energy, percent (0xFF: no reading)
 *  6     state bits: 0x01 doors locked, 0x02 engine enabled, 0x04 engine running
 *  7-8   battery, tenths of a volt
 * </pre>
 * A synthesis is valid when it starts with the format byte and holds part 1, or both parts.
 */
public class Synthesis {

    private static final int PART_ONE = 9;
    private static final int VIN = 17;

    private String rawSynthesis;

    public Synthesis(String rawSynthesis) {
        this.rawSynthesis = rawSynthesis;
    }

    public String getRawSynthesis() {
        return rawSynthesis;
    }

    public void setRawSynthesis(String rawSynthesis) {
        this.rawSynthesis = rawSynthesis;
    }

    public boolean isSynthesisValid() {
        return rawSynthesis != null
                && (rawSynthesis.length() == PART_ONE * 2 || rawSynthesis.length() == (PART_ONE + VIN) * 2)
                && rawSynthesis.matches("01[0-9a-fA-F]*");
    }

    public float getMileage() {
        return field(1, 4);
    }

    public float getEnergy() {
        long energy = field(5, 1);
        return energy == 0xFF ? -1f : energy;
    }

    public boolean isDoorsLocked() {
        return (field(6, 1) & 0x01) != 0;
    }

    public boolean isEngineRunning() {
        return (field(6, 1) & 0x04) != 0;
    }

    public float getBatteryVoltage() {
        return field(7, 2) / 10f;
    }

    /**
     * Null while only part 1 is known.
     */
    public String getVin() {
        if (rawSynthesis.length() < (PART_ONE + VIN) * 2) {
            return null;
        }
        StringBuilder vin = new StringBuilder();
        for (int i = PART_ONE; i < PART_ONE + VIN; i++) {
            vin.append((char) field(i, 1));
        }
        return vin.toString();
    }

    private long field(int offset, int length) {
        return Long.parseLong(rawSynthesis.substring(offset * 2, (offset + length) * 2), 16);
    }
}
