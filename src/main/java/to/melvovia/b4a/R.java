package to.melvovia.b4a;

public final class R {
  private R() {
  }
}
