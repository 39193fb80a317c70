package app.mms;

/**
 * Shared constants, built once when the class loads.
 */
public abstract class ResponseCodes {
    public static final k5.f_2 provisionalRange = V4.d_2.R(192, 224);
    public static final k5.f_2 serverErrorRange = new k5.f_2(500, 599, 1);
}
