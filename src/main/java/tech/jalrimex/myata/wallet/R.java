package tech.jalrimex.myata.wallet;

public final class R {
  private R() {}
}
