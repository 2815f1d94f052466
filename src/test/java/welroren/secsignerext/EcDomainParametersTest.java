/*
 * Checks that curve parameters decoded from a named-curve OID equal those decoded from an explicit
 * DER ECParameters structure built from the JDK's own curve data. It also checks that a wrong
 * cofactor, an OID that names no curve and a generator moved off the curve are all refused with
 * ParseException. Key pairs generated on the curves must agree on the shared point in both
 * directions and with the JDK's ECDH.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.text.ParseException;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.Test;

import welroren.secsignersigg.Asn1Integer;
import welroren.secsignersigg.Asn1OctetString;
import welroren.secsignersigg.Asn1Sequence;
import welroren.secsignersigg.AsnParser;
import welroren.secsignersigg.Oid;

class EcDomainParametersTest {

	/**
	 * The JDK's explicit parameters for a named curve serve as the reference value in both tests.
	 */
	private static ECParameterSpec jdkSpec(String curve) throws Exception {
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
		parameters.init(new ECGenParameterSpec(curve));
		return parameters.getParameterSpec(ECParameterSpec.class);
	}

	/** ECParameters of the JDK's curve, parsed back from their DER encoding. */
	private static EcDomainParameters decodeExplicit(ECParameterSpec spec, BigInteger gy, Integer cofactor) throws Exception {
		BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
		// Builds the ECParameters SEQUENCE: version 1, fieldID (prime-field OID and p), curve (a
		// and b as octet strings), encoded base point, order and an optional cofactor. It is then
		// DER-encoded and parsed back through decode.
		Asn1Sequence fieldId = new Asn1Sequence(true);
		fieldId.add(new Oid(Oid.PRIME_FIELD));
		fieldId.add(new Asn1Integer(p));
		Asn1Sequence curve = new Asn1Sequence(true);
		curve.add(new Asn1OctetString(spec.getCurve().getA().toByteArray()));
		curve.add(new Asn1OctetString(spec.getCurve().getB().toByteArray()));
		Asn1Sequence parameters = new Asn1Sequence(true);
		parameters.add(new Asn1Integer(BigInteger.ONE));
		parameters.add(fieldId);
		parameters.add(curve);
		BigInteger gx = spec.getGenerator().getAffineX();
		// Only p and the order are real here; this object exists just to let ECPoint produce the
		// encoding of gx and the given gy.
		EcDomainParameters field = new EcDomainParameters(p, BigInteger.ZERO, BigInteger.ZERO, spec.getOrder(), null);
		parameters.add(new Asn1OctetString(new ECPoint(field, gx, gy).getEncoded()));
		parameters.add(new Asn1Integer(spec.getOrder()));
		// A null cofactor leaves the optional field out, so decode must work it out itself, as the
		// secp160r1 case below checks.
		if (cofactor != null)
			parameters.add(new Asn1Integer(BigInteger.valueOf(cofactor)));
		return EcDomainParameters.decode(AsnParser.parse(parameters.getEncoded()));
	}

	@Test
	void decodesANamedCurveAndItsExplicitParametersAlike() throws Exception {
		ECParameterSpec spec = jdkSpec("secp256r1");
		BigInteger gy = spec.getGenerator().getAffineY();
		EcDomainParameters named = EcDomainParameters.decode(new Oid(Oid.SECP256R1));
		EcDomainParameters explicit = decodeExplicit(spec, gy, 1);
		assertEquals(named, explicit);
		assertEquals(named.getOrder(), explicit.getOrder());
		// A named curve's toString gives its curve name.
		assertEquals("brainpoolP512t1", EcDomainParameters.decode(new Oid(Oid.BRAINPOOL_P512T1)).toString());

		// secp256r1 has cofactor 1, so 2 is refused; a digest OID names no curve; gy + 1 puts the
		// generator off the curve.
		assertThrows(ParseException.class, () -> decodeExplicit(spec, gy, 2));
		assertThrows(ParseException.class, () -> EcDomainParameters.decode(new Oid(Oid.DIGEST_SHA256)));
		assertThrows(ParseException.class, () -> decodeExplicit(spec, gy.add(BigInteger.ONE), 1));

		// secp160r1 has an order above p and cofactor 1, given or computed
		ECParameterSpec spec160 = jdkSpec("secp160r1");
		BigInteger gy160 = spec160.getGenerator().getAffineY();
		EcDomainParameters computed = decodeExplicit(spec160, gy160, null);
		assertEquals(decodeExplicit(spec160, gy160, 1), computed);
		// The public point's x must equal the private value times the base point, computed through
		// deriveSharedPoint.
		ECKeyPair key = computed.generateKeyPair();
		assertEquals(key.getPublicPoint().getX(),
				computed.deriveSharedPoint(key.getPrivateValue(), computed.getBasePoint()).getX());
	}

	@Test
	void derivesTheSharedPointOfTheJdk() throws Exception {
		// These are declared outside the loop because Secp256r1Curve runs last, so afterwards they
		// hold its keys, which the JDK check below needs to match the "secp256r1" spec.
		ECPoint shared = null;
		ECKeyPair a = null, b = null;
		for (EcDomainParameters curve : new EcDomainParameters[] {new BrainpoolP256r1Curve(), new Secp256r1Curve()}) {
			a = curve.generateKeyPair();
			b = curve.generateKeyPair();
			shared = curve.deriveSharedPoint(a.getPrivateValue(), b.getPublicPoint());
			ECPoint other = curve.deriveSharedPoint(b.getPrivateValue(), a.getPublicPoint());
			assertArrayEquals(shared.getEncoded(), other.getEncoded());
		}

		ECParameterSpec spec = jdkSpec("secp256r1");
		KeyFactory factory = KeyFactory.getInstance("EC");
		KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
		agreement.init(factory.generatePrivate(new ECPrivateKeySpec(a.getPrivateValue(), spec)));
		ECPoint pb = b.getPublicPoint();
		agreement.doPhase(factory.generatePublic(new ECPublicKeySpec(
				new java.security.spec.ECPoint(pb.getX(), pb.getY()), spec)), true);
		// The JDK's ECDH secret is the shared x coordinate, 32 bytes for this curve; it is
		// compared with bytes 1 to 32 of the point encoding, skipping its leading format byte.
		assertArrayEquals(agreement.generateSecret(), Arrays.copyOfRange(shared.getEncoded(), 1, 33));
	}
}
