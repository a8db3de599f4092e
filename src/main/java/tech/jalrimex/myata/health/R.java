package tech.jalrimex.myata.health;

public final class R {
  private R() {}
}
