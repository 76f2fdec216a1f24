/*
 * Decodes a DER certificate-policies value through XCDer: an outer SEQUENCE of policy entries,
 * each a SEQUENCE holding an OID and an optional SEQUENCE of qualifier pairs. Each d method takes
 * the buffer and a start offset and returns the bytes it consumed, which the caller adds to its
 * cursor. For a SEQUENCE, type.ret is used as the header size and type.len as the content size.
 * For an OID or IA5String, type.ret is used as the whole element size. policyId, qualifierId and
 * qualifier are overwritten on each match, so after parsing they hold the last values seen.
 */
package com.sf.xc;

public class XCCertificatePolicies
{

	public XCDer der = new XCDer();
	byte[] policyId = null;
	byte[] qualifierId = null;
	byte[] qualifier = null;

	public XCCertificatePolicies(byte src[]) throws XCException
	{
		// Parsing happens in the constructor, so malformed input throws from new.
		dCertificatePolicies(src, 0);
	}

	public int dCertificatePolicies(byte src[], int pos) throws XCException
	{
		int cpos = pos;
		XCDerType type;

		type = der.dSEQUENCE(src, cpos);
		cpos += type.ret;
		int limit = type.len;

		// The do-while decodes at least one entry even when the declared content is empty. With a
		// 2-byte header and 30 content bytes, it stops once 32 bytes past pos are consumed.
		do
		{
			cpos += dPolicyInformation(src, cpos);
			if (cpos < 0)
				throw new XCException("Invalid parse");
		} while (cpos - pos < limit + type.ret);

		return (cpos - pos);
	}

	public int dPolicyInformation(byte src[], int pos) throws XCException
	{
		int cpos = pos;
		XCDerType type;

		type = der.dSEQUENCE(src, cpos);
		cpos += type.ret;
		int limit = type.len;

		cpos += dCertPolicyId(src, cpos);
		// An entry whose OID fills its whole SEQUENCE has no qualifiers.
		if (cpos - pos >= limit + type.ret)
			return (cpos - pos);
		// qualifiers sequence; the loop bound keeps the outer length
		type = der.dSEQUENCE(src, cpos);
		cpos += type.ret;

		// Example: 2-byte outer header, 40 content bytes and a 2-byte inner header make the loop
		// stop once 42 bytes past pos are consumed.
		do
		{
			cpos += dPolicyQualifierInfo(src, cpos);
			if (cpos < 0)
				throw new XCException("Invalid parse");
		} while (cpos - pos < limit + type.ret);

		return (cpos - pos);
	}

	public int dCertPolicyId(byte src[], int pos) throws XCException
	{
		int cpos = pos;
		XCDerType type;

		type = der.dOBJECTIDENTIFIER(src, cpos);

		policyId = new byte[type.len];
		// Copies type.len bytes of type.dest; the return value is type.ret, the whole element.
		System.arraycopy(type.dest, 0, policyId, 0, type.len);

		return (type.ret);
	} 


	public int dPolicyQualifierInfo(byte src[], int pos) throws XCException
	{
		int cpos = pos;
		XCDerType type;

		// The SEQUENCE length is not compared with what the id and qualifier consume.
		type = der.dSEQUENCE(src, cpos);
		cpos += type.ret;
		cpos += dPolicyQualifierId(src, cpos);
		cpos += dQualifier(src, cpos);

		return (cpos - pos);
	}

	public int dPolicyQualifierId(byte src[], int pos) throws XCException
	{
		int cpos = pos;
		XCDerType type;

		type = der.dOBJECTIDENTIFIER(src, cpos);
		qualifierId = new byte[type.len];
		System.arraycopy(type.dest, 0, qualifierId, 0, type.len);

		return (type.ret);
	}

	public int dQualifier(byte src[], int pos) throws XCException
	{
		int cpos = pos;
		XCDerType type;
		int tag = 0;

		// The first byte at cpos is the tag; der.cint turns it into an int for comparison.
		tag = der.cint(src[cpos]);
		if (tag == 22) // IA5String
		{
			type = der.dIA5STRING(src, cpos);
			qualifier = new byte[type.len];
			System.arraycopy(type.dest, 0, qualifier, 0, type.len);
			cpos += type.ret;
		}
		else if (tag == 48) // SEQUENCE
		{
			// A SEQUENCE qualifier is skipped as header plus content, and nothing is stored in
			// qualifier.
			type = der.dSEQUENCE(src, cpos);
			cpos += type.ret;
			cpos += type.len;
		}
		else
		{
			// Any tag other than 22 or 48 is rejected.
			throw new XCException("Tag is not Qualifier");
		}

		return (cpos - pos);
	}
}
