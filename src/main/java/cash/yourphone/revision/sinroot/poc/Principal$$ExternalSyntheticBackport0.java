package cash.yourphone.revision.sinroot.poc;

/**
 * This class declares no members.
 */
public final class Principal$$ExternalSyntheticBackport0 {
}
